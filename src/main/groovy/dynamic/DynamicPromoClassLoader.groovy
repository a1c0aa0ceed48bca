/*
 * The one GroovyClassLoader that compiles the generated extension and promotion classes, set up by
 * initLoader over the class loader that holds the engine's classes.
 */
package dynamic

@Singleton
class DynamicPromoClassLoader {
    GroovyClassLoader promoClassLoader

    void initLoader(ClassLoader parent) {
        promoClassLoader = new GroovyClassLoader(parent)
    }
}
