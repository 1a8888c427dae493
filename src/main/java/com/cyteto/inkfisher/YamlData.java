package com.cyteto.inkfisher;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Reads template data from a YAML document whose top is a mapping. Plain scalars stay text as
 * written, so {@code 3.50}, {@code 12:30} and {@code 01234} are not read as numbers; only
 * {@code ~}, {@code null} or nothing gives null, and {@code <<} still merges.
 */
public final class YamlData {

    private static final class AsWritten extends Resolver {

        @Override
        protected void addImplicitResolvers( ) {
            addImplicitResolver( Tag.NULL, NULL, "~nN\0" );
            addImplicitResolver( Tag.NULL, EMPTY, null );
            addImplicitResolver( Tag.MERGE, MERGE, "<" );
        }

    }


    private YamlData( ) {
    }


    public static TemplateData read( Reader reader ) throws IOException {
        Object document;
        try {
            document = new Yaml( new Constructor( new LoaderOptions( ) ),
                    new Representer( new DumperOptions( ) ), new DumperOptions( ),
                    new AsWritten( ) ).load( reader );
        } catch ( YAMLException e ) {
            throw new IOException( "Invalid YAML: " + e.getMessage( ), e );
        }
        if ( !( document instanceof Map ) ) {
            throw new IOException( "YAML data must be a mapping of names to values" );
        }
        return new TemplateData( (Map<?, ?>) document );
    }

}
