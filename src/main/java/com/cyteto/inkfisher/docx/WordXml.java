/*
 * Walks the DOM of a WordprocessingML part and replaces placeholders in it. process recurses
 * through elements, handing each w:p to processParagraph and each w:tbl to processTable.
 * processParagraph rewrites the paragraph's own w:t texts through TextReplace and Placeholders.
 * processTable may repeat a block of rows once per data row under a child Scope. Replaced text is
 * written by setText, which splits paragraphs at paragraph breaks, and by setLines, which turns
 * line feeds and tabs into w:br and w:tab.
 */
package com.cyteto.inkfisher.docx;

import com.cyteto.inkfisher.Placeholders;
import com.cyteto.inkfisher.Scope;
import com.cyteto.inkfisher.TemplateData;
import com.cyteto.inkfisher.TextReplace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills placeholders in opened word/x.xml parts of a docx.
 */
class WordXml {

    static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String W14 = "http://schemas.microsoft.com/office/word/2010/wordml";
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";


    private WordXml( ) {
    }


    /**
     * Iterates a snapshot taken by childElements, so children inserted or moved during recursion
     * do not disturb the loop. Elements that are neither tables nor paragraphs are descended into.
     */
    static void process( Element container, final Scope scope ) {
        for ( Element child : childElements( container ) ) {
            if ( is( child, "tbl" ) ) {
                processTable( child, scope );
            } else if ( is( child, "p" ) ) {
                processParagraph( child, scope );
            } else {
                process( child, scope );
            }
        }
    }


    private static void processParagraph( Element paragraph,
                                          final Scope scope ) {
        // Children are captured before replacing, because splitting a value with paragraph breaks
        // moves nodes out of this paragraph and its runs into new siblings; a run's content is
        // therefore captured in place of the run.
        List<Element> children = new ArrayList<>( );
        for ( Element child : childElements( paragraph ) ) {
            // Each run's children are recorded one by one, because a split may move them into a
            // new run after the paragraph has been rewritten.
            children.addAll( is( child, "r" ) ? childElements( child ) : List.of( child ) );
        }
        // Replacement touches only texts whose nearest w:p ancestor is this paragraph; nested
        // paragraphs are handled afterwards through the captured children.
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
     * Repeats table rows. The marker names a table in the data, and the first row containing a
     * placeholder starts the block. Every row from there to the end is cloned once per data row.
     * Example: with rows H, A, B, where A holds the first placeholder, and two data rows, the
     * result is H, A1, B1, A2, B2.
     */
    private static void processTable( Element table, Scope scope ) {
        List<Element> rows = new ArrayList<>( );
        for ( Element child : childElements( table ) ) {
            if ( is( child, "tr" ) ) {
                rows.add( child );
            }
        }

        // The marker is removed before its name is checked against the data.
        String name = removeTableMarker( rows );
        TemplateData data = scope.getData( );
        // Without a known table name, the table is processed like any other container in the
        // current scope.
        if ( name == null || !data.hasTable( name ) ) {
            process( table, scope );
            return;
        }
        int first = -1;
        // The condition first < 0 ends the scan at the first matching row. paragraphTexts joins
        // each paragraph's w:t texts, so a placeholder split across runs is still seen whole.
        for ( int i = 0 ; i < rows.size( ) && first < 0 ; i++ ) {
            if ( Placeholders.containsPlaceholder(
                    paragraphTexts( rows.get( i ) ) ) ) {
                first = i;
            }
        }
        // When no row has a placeholder there is nothing to repeat, so the table is processed once
        // as plain content.
        if ( first < 0 ) {
            process( table, scope );
            return;
        }

        // Process everything besides the rows
        // (e.g. the table grid definition).
        for ( Element child : childElements( table ) ) {
            if ( !is( child, "tr" ) ) {
                process( child, scope );
            }
        }
        // Rows above the block, such as a header row, are processed once in the outer scope.
        for ( int i = 0 ; i < first ; i++ ) {
            process( rows.get( i ), scope );
        }

        List<Element> templateRows = rows.subList( first, rows.size( ) );
        // Clones go in before the first template row, so they keep data order and sit where the
        // block stood.
        Element anchor = templateRows.get( 0 );
        for ( TemplateData row : data.getRows( name ) ) {
            Scope rowScope = new Scope( row, scope );
            for ( Element templateRow : templateRows ) {
                // Each data row gets a deep clone, which leaves the template rows untouched for
                // the next iteration.
                Element newRow = (Element) templateRow.cloneNode( true );
                table.insertBefore( newRow, anchor );
                process( newRow, rowScope );
            }
        }
        // The template rows are removed only after every data row has been cloned from them.
        for ( Element templateRow : new ArrayList<>( templateRows ) ) {
            table.removeChild( templateRow );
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
        // firstChild skips non-cell children such as w:trPr and finds the first w:tc.
        Element firstCell = firstChild( firstRow, "tc" );
        if ( firstCell == null ) {
            return null;
        }
        TextReplace.MarkerRemover remover =
                new TextReplace.MarkerRemover( );
        // Only the direct paragraphs of that first cell are searched, and the remover reports the
        // name it found through getTableName.
        for ( Element child : childElements( firstCell ) ) {
            if ( is( child, "p" ) ) {
                replace( child, Placeholders.TABLE_MARKER, remover );
            }
        }
        return remover.getTableName( );
    }


    /**
     * Replaces matches of a pattern in the own text of a paragraph.
     * All affected own w:t texts get the replaced text strings.
     */
    static void replace( Element element, Pattern pattern,
                         TextReplace.Replacer replacer ) {
        // ownTexts leaves out w:t elements belonging to nested paragraphs, so each match is
        // replaced in exactly one paragraph.
        List<Element> texts = ownTexts( element );
        List<String> values = new ArrayList<>( texts.size( ) );
        for ( Element text : texts ) {
            values.add( text.getTextContent( ) );
        }
        // A match may span several w:t because the whole list is passed. A null result returns
        // before any DOM change, and a null entry leaves that w:t as it was.
        String[] replaced = TextReplace.apply( values, pattern, replacer );
        if ( replaced == null ) {
            return;
        }
        // Entries of replaced line up with texts, because values was built in the same order.
        for ( int i = 0 ; i < replaced.length ; i++ ) {
            if ( replaced[ i ] != null ) {
                setText( texts.get( i ), replaced[ i ] );
            }
        }
    }


    private static void setText( Element t, String value ) {
        // A value with paragraph breaks spans several paragraphs:
        // each break splits the current paragraph, and the rest goes
        // into a copy inserted after it.
        String[] paragraphs =
                TextReplace.PARAGRAPH_BREAK.split( value, -1 );
        Element run = (Element) t.getParentNode( );
        Element paragraph = (Element) run.getParentNode( );
        // Without a break, or when the run is not directly inside a w:p, the value is written into
        // this w:t as lines only.
        if ( paragraphs.length == 1 || !is( paragraph, "p" ) ) {
            setLines( t, value );
            return;
        }

        // Example: if the value splits into pieces a, b and c, step 0 moves everything after t
        // into a new paragraph and writes a. Step 1 splits that paragraph again and writes b. The
        // final call writes c into the w:t of the third paragraph.
        for ( int step = 0 ; step < paragraphs.length - 1 ; step++ ) {
            // The follow up paragraph, run and text receive the elements
            // after the current break.
            Element newText = (Element) t.cloneNode( false );
            // The new run is a shallow clone given a deep copy of w:rPr, so text after the break
            // keeps the run's formatting.
            Element newRun = (Element) run.cloneNode( false );
            Element runProperties = firstChild( run, "rPr" );
            if ( runProperties != null ) {
                newRun.appendChild( runProperties.cloneNode( true ) );
            }
            newRun.appendChild( newText );
            // The run's children after t, and later the runs after this run, move into the new
            // containers, so content following the placeholder continues in the new paragraph.
            moveFollowingSiblings( t, newRun );

            Element newParagraph =
                    (Element) paragraph.cloneNode( false );
            // w14 paragraph ids are dropped from the copy so that two paragraphs do not share
            // them.
            newParagraph.removeAttributeNS( W14, "paraId" );
            newParagraph.removeAttributeNS( W14, "textId" );
            Element properties = firstChild( paragraph, "pPr" );
            if ( properties != null ) {
                // Cloning w:pPr before removing w:sectPr is what carries the section properties
                // over to the copy.
                newParagraph.appendChild( properties.cloneNode( true ) );
                Element sectionProperties =
                        firstChild( properties, "sectPr" );
                if ( sectionProperties != null ) {
                    // A section break stays with the last paragraph.
                    properties.removeChild( sectionProperties );
                }
            }
            newParagraph.appendChild( newRun );
            moveFollowingSiblings( run, newParagraph );

            // The copy is inserted directly after the current paragraph, so each later split lands
            // after the previous one.
            paragraph.getParentNode( ).insertBefore( newParagraph,
                    paragraph.getNextSibling( ) );

            setLines( t, paragraphs[ step ] );
            // The loop continues in the new paragraph, which now holds the rest of the text.
            t = newText;
            run = newRun;
            paragraph = newParagraph;
        }
        setLines( t, paragraphs[ paragraphs.length - 1 ] );
    }


    /**
     * appendChild detaches the node from its old parent, so the loop advances until from has no
     * next sibling.
     */
    private static void moveFollowingSiblings( Node from, Element to ) {
        while ( from.getNextSibling( ) != null ) {
            to.appendChild( from.getNextSibling( ) );
        }
    }


    /**
     * Writes a multi-line string into a w:t element.
     * Line feeds and tabs become w:br and w:tab elements.
     */
    private static void setLines( Element t, String value ) {
        // For plain text, t is kept and xml:space is set to preserve, so Word keeps leading and
        // trailing spaces.
        if ( value.indexOf( '\n' ) < 0 && value.indexOf( '\t' ) < 0 ) {
            t.setTextContent( value );
            t.setAttributeNS( XML_NS, "xml:space", "preserve" );
            return;
        }
        Node parent = t.getParentNode( );
        StringBuilder buffer = new StringBuilder( );
        // The loop runs one index past the end so the last buffered piece is flushed. For
        // "a\tb\nc" it inserts w:t a, w:tab, w:t b, w:br and w:t c before t. Carriage returns are
        // dropped.
        for ( int i = 0 ; i <= value.length( ) ; i++ ) {
            char c = i < value.length( ) ? value.charAt( i ) : '\0';
            if ( i == value.length( ) || c == '\n' || c == '\t' ) {
                // Empty buffers create no w:t, so two consecutive line feeds give two adjacent
                // w:br elements.
                if ( buffer.length( ) > 0 ) {
                    Element piece = (Element) t.cloneNode( false );
                    piece.setTextContent( buffer.toString( ) );
                    piece.setAttributeNS( XML_NS, "xml:space", "preserve" );
                    parent.insertBefore( piece, t );
                    buffer.setLength( 0 );
                }
                if ( i < value.length( ) ) {
                    String local = c == '\n' ? "br" : "tab";
                    parent.insertBefore( t.getOwnerDocument( )
                            .createElementNS( W, "w:" + local ), t );
                }
            } else if ( c != '\r' ) {
                buffer.append( c );
            }
        }
        // t only served as the position and template for the pieces, so it is removed.
        parent.removeChild( t );
    }


    private static List<Element> ownTexts( Element element ) {
        List<Element> texts = new ArrayList<>( );
        for ( Element t : descendants( element, "t" ) ) {
            Node parent = t.getParentNode( );
            // Climbs from each w:t to its nearest w:p ancestor and keeps the text only when that
            // ancestor is the given element.
            while ( parent != null &&
                    ( !( parent instanceof Element ) ||
                            !is( (Element) parent, "p" ) ) ) {
                parent = parent.getParentNode( );
            }
            if ( parent == element ) {
                texts.add( t );
            }
        }
        return texts;
    }


    private static String paragraphTexts( Element element ) {
        // Appends each descendant paragraph's own text followed by a line feed, in document order;
        // the result is used only to detect placeholders in a row.
        StringBuilder sb = new StringBuilder( );
        for ( Element paragraph : descendants( element, "p" ) ) {
            for ( Element t : ownTexts( paragraph ) ) {
                sb.append( t.getTextContent( ) );
            }
            sb.append( '\n' );
        }
        return sb.toString( );
    }


    private static boolean is( Element element, String local ) {
        // Namespace URI and local name are compared, so whatever prefix the part uses does not
        // matter.
        return W.equals( element.getNamespaceURI( ) ) &&
                local.equals( element.getLocalName( ) );
    }


    private static List<Element> childElements( Element parent ) {
        List<Element> elements = new ArrayList<>( );
        for ( Node child = parent.getFirstChild( ) ; child != null ;
              child = child.getNextSibling( ) ) {
            if ( child instanceof Element ) {
                elements.add( (Element) child );
            }
        }
        return elements;
    }


    private static Element firstChild( Element parent, String local ) {
        for ( Element child : childElements( parent ) ) {
            if ( is( child, local ) ) {
                return child;
            }
        }
        return null;
    }


    private static List<Element> descendants( Element element,
                                              String local ) {
        // getElementsByTagNameNS returns a live NodeList; copying it fixes the set of elements
        // before callers change the tree.
        NodeList nodes = element.getElementsByTagNameNS( W, local );
        List<Element> result = new ArrayList<>( nodes.getLength( ) );
        for ( int i = 0 ; i < nodes.getLength( ) ; i++ ) {
            result.add( (Element) nodes.item( i ) );
        }
        return result;
    }

}
