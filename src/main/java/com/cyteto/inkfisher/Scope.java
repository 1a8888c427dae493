package com.cyteto.inkfisher;

/**
 * The data that placeholders are resolved against: a table row's data, falling back to the
 * scopes around it for names that the row lacks.
 */
public final class Scope {

    private final TemplateData data;

    private final Scope parent;


    public Scope( TemplateData data, Scope parent ) {
        this.data = data;
        this.parent = parent;
    }


    public TemplateData getData( ) {
        return data;
    }


    /**
     * The text of a name from the nearest scope that holds it, or null.
     */
    String getText( String name ) {
        String text = data.getText( name );
        if ( text == null && parent != null ) {
            return parent.getText( name );
        }
        return text;
    }

}
