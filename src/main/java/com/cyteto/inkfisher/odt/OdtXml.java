/*
 * Walks an ODF content or styles DOM and replaces placeholders. process descends through elements,
 * sending text:p and text:h to processParagraph and table:table to processTable, which repeats a
 * block of rows per data row with a child Scope. Paragraph text is taken from text nodes directly
 * in the paragraph and inside text:span, text:a and text:meta. It is rewritten through TextReplace
 * and written back by setText and setLines. setText splits paragraphs and their enclosing spans at
 * breaks, and setLines encodes line feeds, tabs and space runs as ODF elements.
 */
package com.cyteto.inkfisher.odt;

import com.cyteto.inkfisher.Placeholders;
import com.cyteto.inkfisher.Scope;
import com.cyteto.inkfisher.TemplateData;
import com.cyteto.inkfisher.TextReplace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Fills placeholders in content.xml and styles.xml of an odt document.
 */
class OdtXml {

    /**
     * Namespace of paragraphs, spans and the text:s, text:tab and text:line-break elements written
     * by setLines.
     */
    static final String TEXT =
            "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
    /**
     * Namespace of tables, rows, row groups and cells, and of the table:name attribute.
     */
    static final String TABLE =
            "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
    private static final String XML_NS =
            "http://www.w3.org/XML/1998/namespace";

    /** Elements that may enclose text to be replaced. */
    private static final Set<String> INLINE = new HashSet<>(
            Arrays.asList( "span", "a", "meta" ) );

    /** Row groups that table rows may be enclosed in. */
    private static final Set<String> ROW_GROUPS = new HashSet<>(
            Arrays.asList(
                    "table-header-rows", "table-rows", "table-row-group" ) );

    /** Runs of consecutive spaces, collapsed by ODF. */
    private static final Pattern SPACES =
            Pattern.compile( " {2,}" );


    private OdtXml( ) {
    }


    /**
     * Iterates a snapshot of the children, so DOM changes made during recursion do not disturb the
     * loop. Non-table, non-paragraph elements are descended into.
     */
    static void process( Element container, final Scope scope ) {
        for ( Element child : childElements( container ) ) {
            if ( is( child, TABLE, "table" ) ) {
                processTable( child, scope );
            } else if ( isParagraph( child ) ) {
                processParagraph( child, scope );
            } else {
                process( child, scope );
            }
        }
    }


    private static void processParagraph( Element paragraph,
                                          final Scope scope ) {
        // Children are captured first because paragraph breaks in values move nodes into new
        // sibling paragraphs and new spans; inline elements are looked into for that reason.
        List<Element> children = new ArrayList<>( );
        // collectNested flattens inline elements, so the non-inline elements nested in spans are
        // also visited after replacement.
        collectNested( paragraph, children );
        replace( paragraph, Placeholders.PLACEHOLDER, new TextReplace.Replacer( ) {
            @Override
            public String replace( Matcher m ) {
                return Placeholders.resolve( m, scope );
            }
        } );
        for ( Element child : children ) {
            process( child, scope );
        }
    }


    /**
     * Rows may sit directly in the table or inside header-rows and row groups. collectRows
     * flattens them in document order, so the block to repeat is found across groups.
     */
    private static void processTable( Element table, Scope scope ) {
        List<Element> rows = new ArrayList<>( );
        collectRows( table, rows );

        String name = removeTableMarker( rows );
        TemplateData data = scope.getData( );
        // Without a marker, the table's own table:name is used. A table named Items in the
        // document therefore repeats when the data has a table Items, with no marker text.
        if ( name == null ) {
            name = table.getAttributeNS( TABLE, "name" );
        }
        // An unknown name leaves the table processed once in the current scope.
        if ( !data.hasTable( name ) ) {
            process( table, scope );
            return;
        }
        int first = -1;
        for ( int i = 0 ; i < rows.size( ) && first < 0 ; i++ ) {
            // text() gathers the row's paragraph texts, so a placeholder split across spans is
            // seen whole.
            if ( Placeholders.containsPlaceholder( text( rows.get( i ) ) ) ) {
                first = i;
            }
        }
        if ( first < 0 ) {
            process( table, scope );
            return;
        }
        // Rows above the block, such as headers, are processed once in the outer scope.
        for ( int i = 0 ; i < first ; i++ ) {
            process( rows.get( i ), scope );
        }

        List<Element> templateRows = rows.subList( first, rows.size( ) );
        Element anchor = templateRows.get( 0 );
        for ( TemplateData row : data.getRows( name ) ) {
            Scope rowScope = new Scope( row, scope );
            for ( Element templateRow : templateRows ) {
                Element newRow = (Element) templateRow.cloneNode( true );
                // Clones go into the anchor's own parent, which may be a row group rather than the
                // table, and they land before the anchor in data order.
                anchor.getParentNode( ).insertBefore( newRow, anchor );
                process( newRow, rowScope );
            }
        }
        for ( Element templateRow : new ArrayList<>( templateRows ) ) {
            // Each template row is removed from its own parent, because the rows may belong to
            // different groups.
            templateRow.getParentNode( ).removeChild( templateRow );
        }
    }


    private static void collectNested( Element element,
                                       List<Element> nested ) {
        // Inline elements are opened recursively, and anything else, including nested paragraphs,
        // is recorded for later processing.
        for ( Element child : childElements( element ) ) {
            if ( TEXT.equals( child.getNamespaceURI( ) ) &&
                    INLINE.contains( child.getLocalName( ) ) ) {
                collectNested( child, nested );
            } else {
                nested.add( child );
            }
        }
    }


    private static void collectRows( Element element,
                                     List<Element> rows ) {
        // Only the three row-group kinds are entered, and cells are neither rows nor groups. Rows
        // of tables nested inside cells are therefore never collected here.
        for ( Element child : childElements( element ) ) {
            if ( is( child, TABLE, "table-row" ) ) {
                rows.add( child );
            } else if ( TABLE.equals( child.getNamespaceURI( ) ) &&
                    ROW_GROUPS.contains( child.getLocalName( ) ) ) {
                collectRows( child, rows );
            }
        }
    }


    /**
     * Reads a table marker from the first cell of the first row and
     * removes the marker from its text.
     *
     * @return the declared table name or null, if none.
     */
    private static String removeTableMarker( List<Element> rows ) {
        if ( rows.isEmpty( ) ) {
            return null;
        }
        Element firstRow = rows.get( 0 );
        Element cell = null;
        // Takes the first table:table-cell child of the first row.
        for ( Element child : childElements( firstRow ) ) {
            if ( is( child, TABLE, "table-cell" ) ) {
                cell = child;
                break;
            }
        }
        if ( cell == null ) {
            return null;
        }
        TextReplace.MarkerRemover remover =
                new TextReplace.MarkerRemover( );
        // Only the cell's direct paragraphs are searched, and the remover reports the name through
        // getTableName.
        for ( Element paragraph : childElements( cell ) ) {
            if ( isParagraph( paragraph ) ) {
                replace( paragraph, Placeholders.TABLE_MARKER, remover );
            }
        }
        return remover.getTableName( );
    }


    /**
     * Replaces matches of a pattern in the text of a paragraph.
     * Own text nodes get the replaced texts.
     */
    static void replace( Element element, Pattern pattern,
                         TextReplace.Replacer replacer ) {
        List<Text> texts = new ArrayList<>( );
        // Texts inside non-inline children such as notes are not collected, so each paragraph
        // rewrites only its own text.
        collectTexts( element, texts );
        List<String> values = new ArrayList<>( texts.size( ) );
        for ( Text text : texts ) {
            values.add( text.getData( ) );
        }
        // A null result means nothing matched and returns before any DOM change; null entries
        // leave their text nodes untouched.
        String[] replaced = TextReplace.apply( values, pattern, replacer );
        if ( replaced == null ) {
            return;
        }
        for ( int i = 0 ; i < replaced.length ; i++ ) {
            if ( replaced[ i ] != null ) {
                setText( texts.get( i ), replaced[ i ] );
            }
        }
    }


    private static void collectTexts( Element element, List<Text> texts ) {
        // Depth-first in document order, so the list follows the reading order of the paragraph.
        for ( Node child = element.getFirstChild( ) ; child != null ;
              child = child.getNextSibling( ) ) {
            if ( child instanceof Text ) {
                texts.add( (Text) child );
            } else if ( child instanceof Element &&
                    TEXT.equals( child.getNamespaceURI( ) ) &&
                    INLINE.contains( child.getLocalName( ) ) ) {
                collectTexts( (Element) child, texts );
            }
        }
    }


    /**
     * Writes a (possibly multi-paragraph) string into a text node.
     * Paragraphs beyond the first are cloned after the current one,
     * which keeps its style.
     */
    private static void setText( Text node, String value ) {
        // Example: with pieces a, b and c, step 0 moves the rest of the paragraph after node into
        // a copy and writes a. Step 1 splits that copy and writes b. The last call writes c.
        String[] paragraphs =
                TextReplace.PARAGRAPH_BREAK.split( value, -1 );
        for ( int step = 0 ; step < paragraphs.length - 1 ; step++ ) {
            // Looked up on every step, because node moves into the paragraph inserted by the
            // previous step.
            Element paragraph = paragraphOf( node );
            // The follow up paragraph, spans and text receive the
            // elements after the current break; the enclosing spans
            // are copied up to the paragraph.
            Text newText = node.getOwnerDocument( ).createTextNode( "" );
            Node received = newText;
            Node upperSpan = node;
            // At each level the enclosing span is shallow-copied, takes the copy from below, and
            // receives the siblings after the current node. For p > span > a > text this gives new
            // p > span copy > a copy > new text.
            while ( upperSpan.getParentNode( ) != paragraph ) {
                Element span = (Element) upperSpan.getParentNode( );
                Element newSpan = shallowCopy( span );
                newSpan.appendChild( received );
                moveFollowingSiblings( upperSpan, newSpan );
                received = newSpan;
                upperSpan = span;
            }
            Element newParagraph = shallowCopy( paragraph );
            newParagraph.appendChild( received );
            // Siblings after the topmost enclosing element move into the new paragraph.
            moveFollowingSiblings( upperSpan, newParagraph );

            // Inserted right after the current paragraph, so each further split follows the
            // previous one.
            paragraph.getParentNode( ).insertBefore( newParagraph,
                    paragraph.getNextSibling( ) );

            setLines( node, paragraphs[ step ] );
            node = newText;
        }
        setLines( node, paragraphs[ paragraphs.length - 1 ] );
    }


    private static Element paragraphOf( Node node ) {
        // The loop has no null check and relies on node lying inside a text:p or text:h. That
        // holds for text collected by replace, whose callers only pass paragraphs.
        Node parent = node.getParentNode( );
        while ( !( parent instanceof Element ) ||
                !isParagraph( (Element) parent ) ) {
            parent = parent.getParentNode( );
        }
        return (Element) parent;
    }


    private static Element shallowCopy( Element element ) {
        // Attributes other than the two ids, such as style names, stay on the copy, so the split
        // parts keep their look.
        Element copy = (Element) element.cloneNode( false );
        // Ids must stay unique.
        copy.removeAttributeNS( XML_NS, "id" );
        copy.removeAttributeNS( TEXT, "id" );
        return copy;
    }


    private static void moveFollowingSiblings( Node from, Element to ) {
        while ( from.getNextSibling( ) != null ) {
            to.appendChild( from.getNextSibling( ) );
        }
    }


    /**
     * Writes a multi-line string into a text node.
     * Line feeds, tabs and runs of spaces become text elements.
     */
    private static void setLines( Text node, String value ) {
        // ODF collapses consecutive spaces, so only values without line feeds, tabs or double
        // spaces are written directly into the node.
        if ( value.indexOf( '\n' ) < 0 && value.indexOf( '\t' ) < 0 &&
                !SPACES.matcher( value ).find( ) ) {
            node.setData( value );
            return;
        }
        Node parent = node.getParentNode( );
        StringBuilder buffer = new StringBuilder( );
        for ( int i = 0 ; i <= value.length( ) ; i++ ) {
            char c = i < value.length( ) ? value.charAt( i ) : '\0';
            // True at the first space of a run of two or more.
            boolean spaces = c == ' ' && i + 1 < value.length( ) &&
                    value.charAt( i + 1 ) == ' ';
            if ( i == value.length( ) || c == '\n' || c == '\t' ||
                    spaces ) {
                if ( buffer.length( ) > 0 ) {
                    parent.insertBefore( node.getOwnerDocument( )
                            .createTextNode( buffer.toString( ) ), node );
                    buffer.setLength( 0 );
                }
                // A run of n spaces becomes one literal space followed by text:s for the other
                // n-1, with text:c only when n-1 exceeds one. Five spaces give run 4, a " " text
                // node and text:s with text:c 4. Two spaces give a bare text:s.
                if ( spaces ) {
                    int run = 0;
                    while ( i + 1 < value.length( ) &&
                            value.charAt( i + 1 ) == ' ' ) {
                        run++;
                        i++;
                    }
                    parent.insertBefore( node.getOwnerDocument( )
                            .createTextNode( " " ), node );
                    Element space = node.getOwnerDocument( )
                            .createElementNS( TEXT, "text:s" );
                    if ( run > 1 ) {
                        space.setAttributeNS( TEXT, "text:c",
                                String.valueOf( run ) );
                    }
                    parent.insertBefore( space, node );
                } else if ( i < value.length( ) ) {
                    // A line feed becomes text:line-break and a tab becomes text:tab; carriage
                    // returns are dropped below.
                    String local = c == '\n' ? "line-break" : "tab";
                    parent.insertBefore( node.getOwnerDocument( )
                            .createElementNS( TEXT, "text:" + local ),
                            node );
                }
            } else if ( c != '\r' ) {
                buffer.append( c );
            }
        }
        // The original node only marked the position, so it is removed once the pieces are
        // inserted.
        parent.removeChild( node );
    }


    private static String text( Element element ) {
        StringBuilder sb = new StringBuilder( );
        // Each paragraph's own text is appended with a line feed, and then recursion enters every
        // child, so paragraphs at any depth are included. The result only serves placeholder
        // detection.
        for ( Element child : childElements( element ) ) {
            if ( isParagraph( child ) ) {
                List<Text> texts = new ArrayList<>( );
                collectTexts( child, texts );
                for ( Text t : texts ) {
                    sb.append( t.getData( ) );
                }
                sb.append( '\n' );
            }
            sb.append( text( child ) );
        }
        return sb.toString( );
    }


    private static boolean isParagraph( Element element ) {
        // Headings count as paragraphs, so their text is replaced and split like text:p.
        return is( element, TEXT, "p" ) || is( element, TEXT, "h" );
    }


    private static boolean is( Element element, String ns, String local ) {
        return ns.equals( element.getNamespaceURI( ) ) &&
                local.equals( element.getLocalName( ) );
    }


    private static List<Element> childElements( Element parent ) {
        // Returns a snapshot list, so callers can change the DOM while iterating it.
        List<Element> elements = new ArrayList<>( );
        for ( Node child = parent.getFirstChild( ) ; child != null ;
              child = child.getNextSibling( ) ) {
            if ( child instanceof Element ) {
                elements.add( (Element) child );
            }
        }
        return elements;
    }

}
