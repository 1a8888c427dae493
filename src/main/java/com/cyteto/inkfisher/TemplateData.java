package com.cyteto.inkfisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data a template is filled with: a mapping of names to values, where a list of mappings
 * holds the rows of a table.
 */
public final class TemplateData {

    private final Map<?, ?> values;


    public TemplateData( Map<?, ?> values ) {
        this.values = values;
    }


    /**
     * True when the data holds a list of rows under the name.
     */
    public boolean hasTable( String name ) {
        return values.get( name ) instanceof List;
    }


    /**
     * The row mappings of a table, in order.
     */
    public Iterable<TemplateData> getRows( String name ) {
        List<TemplateData> rows = new ArrayList<>( );
        if ( hasTable( name ) ) {
            for ( Object row : (List<?>) values.get( name ) ) {
                if ( row instanceof Map ) {
                    rows.add( new TemplateData( (Map<?, ?>) row ) );
                }
            }
        }
        return rows;
    }


    /**
     * The text of a value, or null when the name is not held or holds a list or mapping. An
     * empty value gives "".
     */
    public String getText( String name ) {
        if ( !values.containsKey( name ) ) {
            return null;
        }
        Object value = values.get( name );
        if ( value == null ) {
            return "";
        }
        if ( value instanceof Map || value instanceof List ) {
            return null;
        }
        return value.toString( );
    }

}
