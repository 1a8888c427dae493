package com.cyteto.inkfisher;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads template data from a YAML document whose top is a mapping.
 */
public final class YamlData {


    private YamlData( ) {
    }


    public static TemplateData read( Reader reader ) throws IOException {
        Object document;
        try {
            document = new Yaml( ).load( reader );
        } catch ( YAMLException e ) {
            throw new IOException( "Invalid YAML: " + e.getMessage( ), e );
        }
        if ( !( document instanceof Map ) ) {
            throw new IOException( "YAML data must be a mapping of names to values" );
        }
        return new TemplateData( (Map<?, ?>) document );
    }

}
