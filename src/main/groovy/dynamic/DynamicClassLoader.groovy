/*
 * Writes generated source text out, as NAME.groovy under sourcesPath, when generateSources is on
 * (the configuration turns it on when it names a generatedSources folder).
 */
package dynamic

@Singleton
class DynamicClassLoader {
    boolean generateSources = false
    String sourcesPath = 'generated'

    void generateSource(String text, String name) {
        File dir = new File(sourcesPath)
        dir.mkdirs()
        new File(dir, name + '.groovy').setText(text, 'UTF-8')
    }
}
