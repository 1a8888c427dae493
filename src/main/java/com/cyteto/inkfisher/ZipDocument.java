package com.cyteto.inkfisher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and rewrites the XML parts of a zipped document such as docx or odt.
 */
public final class ZipDocument {

    /** An odt's first entry, which must stay stored. */
    private static final String MIMETYPE = "mimetype";


    /**
     * Receives each parsed XML part; changes to the document are written back.
     */
    public interface PartProcessor {

        void process( String part, Document xml );

    }


    private ZipDocument( ) {
    }


    /**
     * Copies every entry in order; entries whose name matches parts are parsed, processed and
     * written back.
     */
    public static void transform( InputStream in, OutputStream out, Pattern parts,
                                  PartProcessor processor )
            throws IOException {
        ZipOutputStream zip = new ZipOutputStream( out );
        each( in, parts, processor, zip );
        zip.finish( );
    }


    /**
     * Parses and processes the entries whose name matches parts, writing nothing.
     */
    public static void read( InputStream in, Pattern parts, PartProcessor processor )
            throws IOException {
        each( in, parts, processor, null );
    }


    private static void each( InputStream in, Pattern parts, PartProcessor processor,
                              ZipOutputStream zip )
            throws IOException {
        ZipInputStream entries = new ZipInputStream( in );
        boolean any = false;
        for ( ZipEntry entry = entries.getNextEntry( ) ; entry != null ;
              entry = entries.getNextEntry( ) ) {
            any = true;
            String name = entry.getName( );
            byte[] data = entries.readAllBytes( );
            if ( parts.matcher( name ).matches( ) ) {
                Document xml = parse( name, data );
                processor.process( name, xml );
                data = zip != null ? write( xml ) : data;
            }
            if ( zip != null ) {
                ZipEntry copy = new ZipEntry( name );
                if ( MIMETYPE.equals( name ) ) {
                    CRC32 crc = new CRC32( );
                    crc.update( data );
                    copy.setMethod( ZipEntry.STORED );
                    copy.setSize( data.length );
                    copy.setCrc( crc.getValue( ) );
                }
                zip.putNextEntry( copy );
                zip.write( data );
                zip.closeEntry( );
            }
        }
        if ( !any ) {
            throw new IOException( "Not a zip document (no entries found)" );
        }
    }


    private static Document parse( String name, byte[] data ) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
            factory.setNamespaceAware( true );
            return factory.newDocumentBuilder( ).parse( new ByteArrayInputStream( data ) );
        } catch ( SAXException | ParserConfigurationException e ) {
            throw new IOException( "Invalid XML in " + name + ": " + e.getMessage( ), e );
        }
    }


    private static byte[] write( Document xml ) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
        try {
            TransformerFactory.newInstance( ).newTransformer( )
                    .transform( new DOMSource( xml ), new StreamResult( buffer ) );
        } catch ( TransformerException e ) {
            throw new IOException( "Cannot write XML: " + e.getMessage( ), e );
        }
        return buffer.toByteArray( );
    }

}
