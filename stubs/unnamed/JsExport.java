// Stand-in for the Weex SDK's module-method annotation (the code imports it as unnamed.JsExport): marks a WXModule method a Weex page may call.
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsExport {
    /** false: the page's call does not wait for the method's result. */
    boolean sync() default false;
}
