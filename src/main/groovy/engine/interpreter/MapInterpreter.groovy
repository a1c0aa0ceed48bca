/*
 * Turns a map XML file into Groovy source text for generated classes. buildClassCode parses the
 * file and groups promotions into blocks of at most maxParts. It writes each block's declarations
 * and creation method into two parallel lists, then composes the main class from Configuration's
 * map template with constructor calls and step methods. buildBlockClassCodes must run afterwards
 * on the same instance, since it turns those lists into one class per block, each linked by name
 * to the previous block's class. Step generation later splits the promotion name-to-identification
 * map into chunks.
 */
package engine.interpreter

import cache.Configuration
import groovy.util.XmlSlurper
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild
import groovy.xml.XmlUtil
import helpers.ExceptionHelper
import javax.xml.parsers.DocumentBuilder
import org.w3c.dom.Document

/**
 * Interpreta un XML de Mapa
 */
@Log
class MapInterpreter {
    File mapFile
    StringBuilder constructorBuilder
    StringBuilder promotionFactoryBuilder
    StringBuilder methodsBuilder
    StringBuilder methodsStepBuilder
    StringBuilder promotionDeclarations
    /**
     * Parallel lists filled by buildClassCode: entry i holds the declarations and the creation
     * method text of promotion block i.
     */
    ArrayList<String> promotionDeclarationsArray
    ArrayList<String> methodsBuilderArray
    static ArrayList<String> stepsArray
    Date startDate
    Date endDate
    String key
    List<PromotionInterpreter> promotionInterpreters = []
    List<PromotionConditionBaseInterpreter> promotionConditionBaseInterpreters = []
    /**
     * Upper size of a block, used both for promotion creation methods and for step children
     * chunks.
     */
    static int maxParts = 1200
    /**
     * Format arguments are the step id and the step constructor text.
     */
    static String stepMethodTemplate = '''
    void addStep_%1$s() {
        steps.add(new Step(%2$s      ))
    }
    '''
    /**
     * Format arguments are the step id, the chunk number and a comma-separated list of Simple
     * children.
     */
    static String stepMethodTemplateExt = '''

    void addStep_%1$s_%2$s(){
        if(steps.size()<1) return
        steps.get(steps.size()-1).addToChildren(%3$s )
    }
    '''


    MapInterpreter(File mapFile, String key) {
        this.mapFile = mapFile
        this.key = key
        // Groovy asserts are always checked; the key is spliced into class names such as key_0, so
        // only word characters pass.
        assert key.matches(/\w+/)
    }

    /**
     * Primitiva.
     * Genera la clase de Map con su contenido.
     * @return Código con la clase que representa al mapa.
     */
    String buildClassCode(DocumentBuilder dBuilder) {
        try {
            constructorBuilder = new StringBuilder()
            methodsBuilderArray = new ArrayList<>()
            methodsBuilder = new StringBuilder()
            methodsStepBuilder = new StringBuilder()
            promotionFactoryBuilder = new StringBuilder()
            promotionDeclarations = new StringBuilder()
            promotionDeclarationsArray = new ArrayList<>()
            // Numbering starts at 1, so the first split happens when the counter reaches maxParts:
            // with 1300 promotions the first creation method holds promotions 1 to 1199, and the
            // second starts at promotion 1200.
            Integer promoId = 1
            // Insertion-ordered, so step chunks follow the document order of promotions; a
            // repeated promotion name overwrites the earlier identification.
            LinkedHashMap promoMap = [:]
            Document doc = dBuilder.parse(mapFile)
            // The DOM parse goes through the supplied builder, and its root element is serialized
            // back to text so XmlSlurper can navigate it with GPath.
            String mapStr = XmlUtil.serialize(doc.getDocumentElement())
            NodeChild map = new XmlSlurper().parseText(mapStr) as NodeChild

            methodsBuilder << "void promotionCreation_${promoId}() {\n"
            constructorBuilder << "promotionCreation_${promoId}()\n"
            // Construyo las promociones.
            map.promotions.promotion.each { NodeChild promo ->
                if (promoId % maxParts == 0) {
                    // Closes the current creation method, schedules a call to the next one in the
                    // constructor and stores the finished block before starting a fresh one.
                    methodsBuilder << '\n\t}\n'
                    constructorBuilder << "\t\tpromotionCreation_${promoId}()\n"
                    promotionDeclarationsArray.add(promotionDeclarations.toString())
                    promotionDeclarations = new StringBuilder()
                    methodsBuilderArray.add(methodsBuilder.toString())
                    methodsBuilder = new StringBuilder()
                    methodsBuilder << "\tvoid promotionCreation_${promoId}() {\n"
                }
                PromotionInterpreter pi = InterpreterManager.newPromotionInterpreter(promo)
                promotionDeclarations << pi.declarationString()
                methodsBuilder << pi.initializationString()
                // Identification values are later emitted as p<identification> references in step
                // code.
                promoMap.put(pi.getName(), pi.identification())
                promotionInterpreters << pi
                promoId++
            }
            // The last block is always open here, as a split only happens before a promotion is
            // added.
            promotionDeclarationsArray.add(promotionDeclarations.toString())
            methodsBuilder << '\n\t}\n'
            methodsBuilderArray.add(methodsBuilder.toString())
            methodsBuilder << '\n\t}\n'
            // Construyo las bases de las condiciones
            map.conditionBases.conditionBase?.each { NodeChild conditionBase ->
                PromotionConditionBaseInterpreter cbi = InterpreterManager.newConditionBaseInterpreter(conditionBase)
                // Condition base initialization code follows the promotion creation calls inside
                // the constructor code.
                constructorBuilder << cbi.initializationString()
                promotionConditionBaseInterpreters << cbi
            }

            // Genero los pasos.
            String strSteps = getSteps(map, promoMap)

            // Componemos todo
            String stepMethodsStr = methodsStepBuilder.toString()

            // A missing suggest attribute yields an empty string, which Groovy treats as false, so
            // 'not' is used; the last argument names the class of the last stored block, e.g.
            // key_2 when three blocks were stored.
            return sprintf(Configuration.getMapTemplate(),
                key,
                map['@start-date'].toString(),
                map['@end-date'].toString(),
                (map['@suggest'].toString()) ?: 'not',
                constructorBuilder.toString(),
                stepMethodsStr,
                strSteps,
                map['@map-version'].toString(),
                promotionFactoryBuilder.toString(),
                key + '_' + (promotionDeclarationsArray.size() - 1)
            )
        } catch (Exception e) {
            // On any failure the whole map file, read as ISO-8859-1, is logged with the stack
            // trace and an empty string is returned instead of throwing.
            log.severe("Error generando mapa: ${mapFile.getText('ISO-8859-1')} \n" + ExceptionHelper.stacktrace(e))
            return ''
        }

    }

    ArrayList<String> buildBlockClassCodes() {

        ArrayList<String> result = new ArrayList<>()
        try {

            // Block i gets class name key_i and, from the second block on, the name of block i-1,
            // forming a chain from key_0 to the last block.
            for (int i = 0; i < promotionDeclarationsArray.size(); i++) {
                result.add(sprintf(Configuration.getMapTemplateExt(),
                    key + '_' + i,
                    promotionDeclarationsArray[i],
                    i==0?'':key + '_' + (i-1),
                    methodsBuilderArray[i] + '\n')
                )
            }
        } catch (Exception e) {
            // If buildClassCode has not run, the lists are null; that exception lands here and the
            // partial, possibly empty, list is returned.
            log.severe("Error generando mapa: ${mapFile.getText('ISO-8859-1')} \n" + ExceptionHelper.stacktrace(e))
            return result
        }
        return result

    }

    /**
     * Primitiva
     * Genera todo lo relacionado con los pasos del mapa.
     * @param map XML del mapa
     * @param promoMap nombre de cada promoción y su identificación
     * @return Código con todos los pasos.
     */
    String getSteps(NodeChild map, Map<String, String> promoMap) {
        StringBuilder result = new StringBuilder()
        Long id = 0
        // Step ids run from 0 in document order; the same id names the generated method and its
        // call, so both must stay in step.
        map['evaluation-algorithm'].step.collect { NodeChild s ->
            methodsStepBuilder << addStepMethodExt(id, s, promoMap) << '\n        '
            result << "addStep_${id}()\n        "
            id++
        }
        return result.toString()
    }

    /**
     * Builds one step method from all promotions at once, without chunking.
     */
    String addStepMethod(long id, NodeChild map, Map<String, String> promoMap) {
        sprintf(stepMethodTemplate,
            id, InterpreterManager.newStepInterpreter(map, promoMap).toString())
    }

    String addStepMethodExt(long id, NodeChild map, Map<String, String> promoMap) {
        // Arguments: step id, step constructor text, calls to the chunk methods, and the chunk
        // method bodies themselves.
        String stepMethodWithChunksTemplate = '''
    void addStep_%s() {
        steps.add(new Step(
          %s        ))
            
        %s            
    }
        
    %s
    '''
        Integer count = 0
        ArrayList<Map<String, String>> mapArray = new ArrayList<>()
        Map<String, String> aMap = new HashMap<>()
        // Reparto las promociones en bloques de maxParts elementos
        promoMap.each { Map.Entry<String, String> entry ->
            aMap.put(entry.getKey(), entry.getValue())
            // The counter increments before the check, so full chunks hold exactly maxParts
            // entries: 2500 promotions give chunks of 1200, 1200 and 100. Each chunk is a HashMap,
            // so order inside a chunk is not kept.
            count++
            if (count % maxParts == 0) {
                mapArray.add(aMap)
                aMap = new HashMap<>()
            }

        }
        if (count % maxParts != 0) mapArray.add(aMap)

        count = 0
        String methCalls = ''
        String meths = ''
        // El primer bloque va en el paso; el resto se añade como hijos en métodos aparte
        mapArray.each { Map<String, String> chunk ->
            if (count != 0) {
                String stps = ''
                chunk.each { Map.Entry<String, String> et ->
                    stps += 'new Simple(p' + et.getValue() + '),\n'
                }
                // Chunks after the first become addStep_<id>_<n> methods, called inside
                // addStep_<id> after its step is added; each appends Simple children to that step,
                // the last one in steps.
                methCalls += sprintf('    addStep_%1$s_%2$s()\n', id, count)
                meths += sprintf(stepMethodTemplateExt, id, count, stps)
            }
            count++
        }
        // Only the first chunk goes straight to the step interpreter.
        StepInterpreter si = InterpreterManager.newStepInterpreter(map, mapArray[0])
        return sprintf(stepMethodWithChunksTemplate, id, si.toString(), methCalls, meths)
    }
}
