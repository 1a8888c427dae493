package com.cyteto.inkfisher;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces pattern matches in text that a document splits over several text nodes.
 */
public final class TextReplace {

    /**
     * A blank line in a value starts a new paragraph; a single line feed stays a line break.
     */
    public static final Pattern PARAGRAPH_BREAK = Pattern.compile( "\r?\n\r?\n" );


    /**
     * Gives the text that takes the place of a match.
     */
    public interface Replacer {

        String replace( Matcher m );

    }


    /**
     * Removes table markers and remembers the table name.
     */
    public static class MarkerRemover implements Replacer {

        private String tableName;


        @Override
        public String replace( Matcher m ) {
            tableName = m.group( 1 );
            return "";
        }


        /**
         * The name of the last marker removed, or null when none was seen.
         */
        public String getTableName( ) {
            return tableName;
        }

    }


    private TextReplace( ) {
    }


    /**
     * Matches the pattern over the texts joined, so a match may span several texts. The
     * replacement goes into the text where the match starts; the matched characters leave the
     * others.
     *
     * @return null when nothing matched, else the new texts, null where a text did not change
     */
    public static String[] apply( List<String> texts, Pattern pattern,
                                  Replacer replacer ) {
        StringBuilder joined = new StringBuilder( );
        int[] ends = new int[ texts.size( ) ];
        StringBuilder[] out = new StringBuilder[ texts.size( ) ];
        for ( int i = 0 ; i < ends.length ; i++ ) {
            joined.append( texts.get( i ) );
            ends[ i ] = joined.length( );
            out[ i ] = new StringBuilder( );
        }
        Matcher m = pattern.matcher( joined );
        if ( !m.find( ) ) {
            return null;
        }
        int position = 0;
        int text = 0;
        do {
            text = copy( joined, position, m.start( ), ends, text, out );
            while ( ends[ text ] <= m.start( ) ) {
                text++;
            }
            out[ text ].append( replacer.replace( m ) );
            position = m.end( );
        } while ( m.find( ) );
        copy( joined, position, joined.length( ), ends, text, out );

        String[] result = new String[ out.length ];
        for ( int i = 0 ; i < out.length ; i++ ) {
            String value = out[ i ].toString( );
            result[ i ] = value.equals( texts.get( i ) ) ? null : value;
        }
        return result;
    }


    /**
     * Appends the joined characters from start to end to the texts they came from.
     *
     * @return the text of the last character copied
     */
    private static int copy( CharSequence joined, int start, int end, int[] ends,
                             int text, StringBuilder[] out ) {
        for ( int position = start ; position < end ; position++ ) {
            while ( ends[ text ] <= position ) {
                text++;
            }
            out[ text ].append( joined.charAt( position ) );
        }
        return text;
    }

}
