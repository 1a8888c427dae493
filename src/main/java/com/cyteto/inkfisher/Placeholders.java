package com.cyteto.inkfisher;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The placeholder syntax: {@code {{name}}} is replaced by a value, {@code {{#name}}} in the first
 * cell of a table repeats the table's rows for the rows under that name.
 */
public final class Placeholders {

    /** A placeholder; group 1 is the name. */
    public static final Pattern PLACEHOLDER =
            Pattern.compile( "\\{\\{\\s*([\\w.\\-]+)\\s*\\}\\}" );

    /** A table marker; group 1 is the table name. */
    public static final Pattern TABLE_MARKER =
            Pattern.compile( "\\{\\{#\\s*([\\w.\\-]+)\\s*\\}\\}" );

    private static final String W =
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String TEXT =
            "urn:oasis:names:tc:opendocument:xmlns:text:1.0";


    private Placeholders( ) {
    }


    /**
     * The value of a matched placeholder; a name that no scope holds stays as written.
     */
    public static String resolve( Matcher m, Scope scope ) {
        String text = scope.getText( m.group( 1 ) );
        return text != null ? text : m.group( );
    }


    public static boolean containsPlaceholder( String text ) {
        return PLACEHOLDER.matcher( text ).find( );
    }


    /**
     * Adds the placeholder names of all paragraphs below root, WordprocessingML or ODF, in
     * document order. The texts of a paragraph are joined, so names split over runs count.
     */
    public static void collectNames( Element root, Set<String> names ) {
        for ( Node child = root.getFirstChild( ) ; child != null ;
              child = child.getNextSibling( ) ) {
            if ( child instanceof Element ) {
                Element element = (Element) child;
                if ( isParagraph( element ) ) {
                    StringBuilder text = new StringBuilder( );
                    ownText( element, text );
                    Matcher m = PLACEHOLDER.matcher( text );
                    while ( m.find( ) ) {
                        names.add( m.group( 1 ) );
                    }
                }
                collectNames( element, names );
            }
        }
    }


    /**
     * Word keeps text in w:t elements only; ODF text is any text outside nested paragraphs.
     */
    private static void ownText( Element element, StringBuilder text ) {
        boolean word = W.equals( element.getNamespaceURI( ) );
        for ( Node child = element.getFirstChild( ) ; child != null ;
              child = child.getNextSibling( ) ) {
            if ( child instanceof Text ) {
                if ( !word || "t".equals( element.getLocalName( ) ) ) {
                    text.append( ( (Text) child ).getData( ) );
                }
            } else if ( child instanceof Element &&
                    !isParagraph( (Element) child ) ) {
                ownText( (Element) child, text );
            }
        }
    }


    private static boolean isParagraph( Element element ) {
        String local = element.getLocalName( );
        return W.equals( element.getNamespaceURI( ) ) ? "p".equals( local )
                : TEXT.equals( element.getNamespaceURI( ) ) &&
                ( "p".equals( local ) || "h".equals( local ) );
    }

}
