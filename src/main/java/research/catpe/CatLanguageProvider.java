/*
 * Lets the polyglot engine find and create CatLanguage without reflection. It names the language
 * class, constructs an instance, and declares no services, file type detectors or internal
 * resources. Its registration attributes repeat those on CatLanguage and have to stay identical to
 * them.
 */
package research.catpe;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.provider.TruffleLanguageProvider;

import java.util.Collection;
import java.util.List;

@GeneratedBy(CatLanguage.class)
@TruffleLanguage.Registration(
        id = "catpe",
        name = "Categorical Partial Evaluation",
        defaultMimeType = "application/x-catpe+json",
        characterMimeTypes = "application/x-catpe+json",
        version = "0.1")
public final class CatLanguageProvider extends TruffleLanguageProvider {
    @Override
    protected String getLanguageClassName() {
        return "research.catpe.CatLanguage";
    }

    @Override
    protected Object create() {
        return new CatLanguage();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        return List.of();
    }

    @Override
    protected List<?> createFileTypeDetectors() {
        return List.of();
    }

    @Override
    protected List<String> getInternalResourceIds() {
        return List.of();
    }

    @Override
    protected Object createInternalResource(String resourceId) {
        // With an empty id list, every requested resource id is rejected.
        throw new IllegalArgumentException(String.format(
                "Unsupported internal resource id %s, supported ids are ",
                resourceId));
    }
}
