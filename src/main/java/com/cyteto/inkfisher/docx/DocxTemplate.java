/*
 * Provides the entry points for filling a Word document package and for listing the placeholder
 * names it contains. Both stream methods pass ZipDocument the pattern of XML part names and a
 * callback that receives each parsed part. Filling gives every part's root element to
 * WordXml.process with one root Scope that all parts share. Listing gathers names from every part
 * into one set. The File overload only opens both files and delegates to the stream overload.
 */
package com.cyteto.inkfisher.docx;

import com.cyteto.inkfisher.Placeholders;
import com.cyteto.inkfisher.Scope;
import com.cyteto.inkfisher.TemplateData;
import com.cyteto.inkfisher.ZipDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

/**
 * Fills placeholders in docx documents.
 */
public final class DocxTemplate {

    /**
     * The digits are optional, so word/header.xml and word/footer3.xml both match, while
     * word/styles.xml does not.
     */
    private static final Pattern TEXT_PARTS = Pattern.compile(
            "word/(document|header\\d*|footer\\d*|footnotes|endnotes)\\.xml" );


    private DocxTemplate( ) {
    }


    public static void fill( File template, TemplateData data, File target )
            throws IOException {
        // The template is opened first, so a missing template fails before the target file is
        // created or truncated, and try-with-resources closes both streams even when filling
        // throws.
        try ( InputStream in = new FileInputStream( template ) ;
              OutputStream out = new FileOutputStream( target ) ) {
            fill( in, data, out );
        }
    }


    public static void fill( InputStream template, TemplateData data,
                             OutputStream target )
            throws IOException {
        // The root Scope has no parent, and this single scope is reused for every part, so the
        // body, headers and footers all resolve against the same data.
        final Scope scope = new Scope( data, null );
        ZipDocument.transform( template, target, TEXT_PARTS,
                new ZipDocument.PartProcessor( ) {
                    @Override
                    public void process( String part, Document xml ) {
                        WordXml.process( xml.getDocumentElement( ), scope );
                    }
                } );
    }


    /**
     * Lists all placeholder names contained in a docx document.
     */
    public static Set<String> placeholders( InputStream template )
            throws IOException {
        // A LinkedHashSet drops names that repeat across parts and keeps them in the order first
        // seen.
        final Set<String> names = new LinkedHashSet<>( );
        ZipDocument.read( template, TEXT_PARTS,
                new ZipDocument.PartProcessor( ) {
                    @Override
                    public void process( String part, Document xml ) {
                        Placeholders.collectNames(
                                xml.getDocumentElement( ), names );
                    }
                } );
        return names;
    }

}
