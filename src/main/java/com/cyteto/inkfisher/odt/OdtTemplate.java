/*
 * Provides the entry points for filling an OpenDocument text package and for listing its
 * placeholder names. Both stream methods pass ZipDocument the pattern of XML part names and a
 * callback for each parsed part. Filling gives each part's root element to OdtXml.process with one
 * shared root Scope. Listing collects names from all parts into one insertion-ordered set. The
 * File overload only opens both files and delegates to the stream overload.
 */
package com.cyteto.inkfisher.odt;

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
 * Fills placeholders in odt documents.
 */
public final class OdtTemplate {

    /**
     * styles.xml is included because ODF keeps master-page headers and footers there, alongside
     * the body in content.xml.
     */
    private static final Pattern TEXT_PARTS = Pattern.compile(
            "content\\.xml|styles\\.xml" );


    private OdtTemplate( ) {
    }


    public static void fill( File template, TemplateData data, File target )
            throws IOException {
        // The template is opened before the target, so a missing template fails before the target
        // is created or truncated; both streams are closed even on failure.
        try ( InputStream in = new FileInputStream( template ) ;
              OutputStream out = new FileOutputStream( target ) ) {
            fill( in, data, out );
        }
    }


    public static void fill( InputStream template, TemplateData data,
                             OutputStream target )
            throws IOException {
        // A single parentless Scope is shared by content.xml and styles.xml, so both resolve
        // against the same data.
        final Scope scope = new Scope( data, null );
        ZipDocument.transform( template, target, TEXT_PARTS,
                new ZipDocument.PartProcessor( ) {
                    @Override
                    public void process( String part, Document xml ) {
                        OdtXml.process( xml.getDocumentElement( ), scope );
                    }
                } );
    }


    /**
     * Lists all placeholder names contained in an odt document.
     */
    public static Set<String> placeholders( InputStream template )
            throws IOException {
        // A LinkedHashSet removes names found in both parts and keeps their first-seen order.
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
