/*
 * Reports the engine's state and the health of the JVM and host, both as an HTML status page and
 * as per-weekday text files of periodic samples. getInfoAsHtml reads the static Configuration and
 * EngineRunner state and, once configuration has loaded, joins the four system-info line lists
 * into sections. setErrorInfo writes the shared EngineRunner.errorInfo field that the page reads.
 * The nested Collector is a Runnable loop that adds a pipe-separated line of memory and CPU
 * figures to a file every five minutes, and it gives its directory to SysInfoServlet through a
 * static field.
 */
package communication.tomee

import cache.Configuration

import com.sun.management.OperatingSystemMXBean

import groovy.util.logging.Log

import java.lang.management.ManagementFactory
import java.lang.management.MemoryPoolMXBean
import java.lang.management.MemoryUsage
import java.text.SimpleDateFormat

@Log
class ServerInformer {

    /**
     * Timestamp format for the page header; the Collector keeps its own date-only format.
     */
    SimpleDateFormat df = new SimpleDateFormat('yyyy/MM/dd HH:mm:ss')

    String htmlInit = '<html lang="en">\n' +
            '<head><META http-equiv="Content-Type" content="text/html; charset=UTF-8">\n' +
            '<title>promo g-engine</title>\n' +
            '<style>\n' +
            'body {\n' +
            '  font-family: sans-serif,Tahoma,Arial;\n' +
            '  font-size: 0.9em\n' +
            '}\n' +
            '</style>\n' +
            '</head>\n' +
            '<body>\n'

    String htmlEnd = '</body></html>'

    String disclaimerStr = '<br><br>\n' +
            '<small>descargo: la presente informacion es la reportada por la maquina virtual de java, son dependientes de la implementacion y algunos valores podrian no ser retornados por la jvm en ejecucion</small><br><br>\n' +
            '<small>disclaimer: the information is that reported by the java virtual machine, it is dependent on the implementation and some values may not be returned by the running jvm</small><br>\n'

    /**
     * Every page starts with the current timestamp. Before configuration has loaded, and while no
     * error is stored, only the configured port, the mode and a loading notice are shown. After
     * that, the header shows
     * either the stored error or the listening port, followed by four metric sections and the
     * disclaimer.
     */
    String getInfoAsHtml() {
        String date=df.format(new Date())
        StringBuffer sb = new StringBuffer()
        if (!Configuration.isLoadedOk() && EngineRunner.errorInfo == null) {
            sb.append( 'configured port: <b>' + (EngineRunner.engineModeTcp? Configuration.serverSocket : Configuration.serverRest) ).append('</b><br>\n')
            sb.append( 'configured mode: <b>' + (EngineRunner.engineModeTcp? 'tcp' : 'rest') ).append('</b><br>\n')
            sb.append( 'g-engine loading configuration ...<br>\n' )
        } else {
            // A non-null errorInfo, set through setErrorInfo, replaces the "listening" line with
            // the error and the configured port.
            if (EngineRunner.errorInfo!=null) {
                sb.append( 'g-engine error:  <b>' + EngineRunner.errorInfo ).append('</b><br>\n')
                sb.append( 'configured port: <b>' + (EngineRunner.engineModeTcp? Configuration.serverSocket : Configuration.serverRest) ).append('</b><br>\n')
            } else {
                sb.append( 'g-engine listening on port: <b>' + (EngineRunner.engineModeTcp? Configuration.serverSocket : Configuration.serverRest) ).append('</b><br>\n')
            }
            sb.append( 'g-engine mode:  <b>' + (EngineRunner.engineModeTcp? 'tcp' : 'rest') ).append('</b><br>\n')
            // Each dashed rule separates one system-info section from the next, so the four
            // lists show as blocks.
            sb.append('<br>').append('--------------------').append('<br>').append('<br>\n')
            List list = getJvmInfo()
            for (String line in list) {
                sb.append( line ).append('<br>\n')
            }
            sb.append('<br>').append('--------------------').append('<br>').append('<br>\n')
            list = getPhysicalMemoryAndDiskInfo()
            for (String line in list) {
                sb.append( line ).append('<br>\n')
            }
            sb.append('<br>').append('--------------------').append('<br>').append('<br>\n')
            list = getCpuLoadInfo()
            for (String line in list) {
                sb.append( line ).append('<br>\n')
            }
            sb.append('<br>').append('--------------------').append('<br>').append('<br>\n')
            list = getJavaAndOsInfo()
            for (String line in list) {
                sb.append( line ).append('<br>\n')
            }

            sb.append(disclaimerStr).append('\n')
        }
        return htmlInit + date + '<br>\n' + sb.toString() + htmlEnd
    }


    /**
     * Each value is wrapped in bold tags unless bold is false. If any call throws, the warning is
     * logged and the lines gathered so far are returned.
     */
    List<String> getJvmInfo(boolean bold=true) {
        String bIni = bold? '<b>' : ''
        String bEnd = bold? '</b>' : ''
        ArrayList list = new ArrayList<>()
        try {
            list.add( 'total number of processors or cores available to the JVM: ' + bIni + Runtime.getRuntime().availableProcessors() + bEnd )
            // Long.MAX_VALUE means the JVM has no heap cap, and the line then shows "no limit"
            // instead of a number.
            long maxMemory = Runtime.getRuntime().maxMemory()
            // Dividing a long in Groovy gives a decimal, so %.0f rounds to whole megabytes of 10^6
            // bytes; 2147483648 bytes shows as "2147 (mb)".
            String valueMb = String.format( '%s%.0f (mb)%s', bIni, maxMemory / 1000000, bEnd )
            list.add( 'maximum amount of memory designated to JVM (-Xmx value if set): ' + (maxMemory == Long.MAX_VALUE ? 'no limit' : maxMemory) + ' (bytes)  : ' + (maxMemory == Long.MAX_VALUE ? 'no limit' : valueMb) )
            // The heap currently used is the allocated heap minus the unused part of that
            // allocation.
            long usedMemory =  Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
            valueMb = String.format( '%s%.0f (mb)%s', bIni, usedMemory / 1000000, bEnd )
            list.add( 'used memory: ' + usedMemory + ' (bytes)  : ' + valueMb )
            // "free" means headroom up to the maximum heap, not Runtime.freeMemory. For example, a
            // max of 1000000000 and a used value of 300000000 give 700000000 bytes, shown as "700
            // (mb)".
            long freeMemory = Runtime.getRuntime().maxMemory() - usedMemory
            valueMb = String.format( '%s%.0f (mb)%s', bIni, freeMemory / 1000000, bEnd )
            list.add( 'free memory: ' + freeMemory + ' (bytes)  : ' + valueMb )
        } catch (Exception ex) {
            log.warning( ex.getMessage() )
        }
        list
    }

    /**
     * Physical memory and disk figures each sit in their own guard, so if one source fails its
     * values stay 0 and are still listed.
     */
    List<String> getPhysicalMemoryAndDiskInfo(boolean bold=true) {
        String bIni = bold? '<b>' : ''
        String bEnd = bold? '</b>' : ''
        ArrayList list = new ArrayList<>()
        try {
            long totalMem = 0
            long freeMem = 0
            long totalDisk = 0
            long freeDisk = 0
            try {
                // The platform bean is typed to the com.sun interface. If the JVM's bean is not of
                // that type, the Throwable catch logs it and both memory values stay 0.
                OperatingSystemMXBean mxbean = ManagementFactory.getOperatingSystemMXBean()
                totalMem = mxbean.getTotalPhysicalMemorySize()
                freeMem = mxbean.getFreePhysicalMemorySize()
                mxbean.getSystemCpuLoad()
            } catch (Throwable e) {
                log.severe( 'error getting system memory info ' + e.getMessage() )
            }
            // Gigabytes are decimal (10^9 bytes); 17179869184 bytes prints as "17.2 (gb)", while
            // free memory keeps two decimals.
            String totalMemGb = String.format( "%s%.1f (gb)%s", bIni, totalMem/1000000000, bEnd)
            String freeMemGb = String.format( "%s%.2f (gb)%s", bIni, freeMem/1000000000, bEnd)
            list.add('physical memory total: ' + totalMem + ' (bytes)  : ' + totalMemGb)
            list.add('physical memory free: ' + freeMem + ' (bytes)  : ' + freeMemGb)
            try {
                // The total and free space are measured for the file system that holds the root
                // directory "/".
                totalDisk = new File("/").getTotalSpace()
                freeDisk = new File("/").getFreeSpace()
            } catch (Throwable e) {
                log.severe( 'error getting system disk info ' + e.getMessage() )
            }
            String totalDiskGb = String.format( "%s%.1f (gb)%s", bIni, totalDisk/1000000000, bEnd)
            String freeDiskGb = String.format( "%s%.1f (gb)%s", bIni, freeDisk/1000000000, bEnd)
            list.add('disk total: ' + totalDisk + ' (bytes)  : ' + totalDiskGb)
            list.add('disk free: ' + freeDisk + ' (bytes)  : ' + freeDiskGb)
        } catch (Exception ex) {
            log.warning( ex.getMessage() )
        }
        list
    }

    /**
     * Loads come as fractions from 0 to 1 and are scaled to percent; 0.1234 becomes "12.34 % ",
     * where %% prints a literal percent sign.
     */
    List<String> getCpuLoadInfo(boolean bold=true) {
        String bIni = bold? '<b>' : ''
        String bEnd = bold? '</b>' : ''
        ArrayList list = new ArrayList<>()
        try {
            OperatingSystemMXBean mxbean = ManagementFactory.getOperatingSystemMXBean()
            double sysCpu = mxbean.getSystemCpuLoad()
            double procCpu = mxbean.getProcessCpuLoad()
            String sysCpuStr = String.format( "%s%.2f %% %s", bIni, sysCpu*100, bEnd)
            String procCpuStr = String.format( "%s%.2f %% %s", bIni, procCpu*100, bEnd)
            // negative load means the value is not available
            list.add('system cpu load:  ' + (sysCpu<0? 'not available' : sysCpuStr) )
            list.add('process cpu load: ' + (procCpu<0? 'not available' : procCpuStr) )
        } catch (Exception ex) {
            log.warning( ex.getMessage() )
        }
        list
    }

    /**
     * Reads JVM and OS system properties and shows "-" for any that are missing. It has no try
     * block, because property lookups with defaults are expected not to throw.
     */
    List<String> getJavaAndOsInfo(boolean bold=true) {
        String bIni = bold? '<b>' : ''
        String bEnd = bold? '</b>' : ''
        ArrayList list = new ArrayList<>()
        list.add( 'java vendor: ' + bIni + System.getProperties().getProperty( 'java.vendor', '-' ) + bEnd )
        list.add( 'java version: ' + bIni + System.getProperties().getProperty( 'java.version', '-' ) + bEnd )
        list.add( 'java architecture: ' + bIni + System.getProperties().getProperty( 'sun.arch.data.model', '-' ) + bEnd )

        list.add( 'os name: ' + bIni + System.getProperties().getProperty( 'os.name', '-' ) + bEnd )
        list.add( 'os version: ' + bIni + System.getProperties().getProperty( 'os.version', '-' ) + bEnd )
        list.add( 'os architecture: ' + bIni + System.getProperties().getProperty( 'os.arch', '-' ) + bEnd )
        list
    }

    /**
     * Returns the web application's root folder, or an empty string if any step throws (for
     * example, when getResource yields null).
     */
    String getApplicationPath() {
        String responsePath = ''
        try {
            // The empty resource name resolves to the classpath root. Its path is URL-encoded, so
            // the next step decodes escapes such as %20.
            String path = this.getClass().getClassLoader().getResource("").getPath()
            String fullPath = URLDecoder.decode(path, "UTF-8")
            // The part before /WEB-INF/classes/ is the deployed webapp directory. If that segment
            // is absent, the whole decoded path is used.
            String[] pathArr = fullPath.split("/WEB-INF/classes/")
            File f= new File(pathArr[0])
            responsePath = f.absolutePath
        } catch(Exception e) {
            log.warning( e.getMessage() )
        }
        responsePath
    }

    void setErrorInfo(String errInfo) {
        EngineRunner.errorInfo = errInfo
    }


    /**
     * Runs as a background sampler. Each sample lands in infosys<day-of-week>.txt, so at most
     * seven files rotate through the week.
     */
    static class Collector implements Runnable {

        String pathSysInfo

        /**
         * Publishes the directory to SysInfoServlet's static field, so that servlet can find the
         * files this thread writes.
         */
        Collector(String strPath) {
            pathSysInfo=strPath
            SysInfoServlet.pathSysInfo = pathSysInfo
        }

        /**
         * The -1 start never matches a Calendar day, so the first sample after startup overwrites
         * the file unless its first line shows it belongs to today.
         */
        int prevDw = -1

        SimpleDateFormat df = new SimpleDateFormat('yyyy/MM/dd')

        @Override
        void run() {

            // With no directory configured, the thread ends at once and writes nothing.
            if (pathSysInfo==null) {
                return
            }

            try {
                // Polls every 10 seconds until a minute divisible by 5 comes up, then samples.
                while (true) {
                    boolean append = true
                    Calendar c = Calendar.getInstance()
                    int hrs = c.get( Calendar.HOUR_OF_DAY )
                    int mnts = c.get( Calendar.MINUTE )
                    // one sample every 5 minutes, one file per day of the week
                    if (mnts==0 || mnts % 5 == 0) {
                        int dw = c.get( Calendar.DAY_OF_WEEK )
                        // A change of weekday since the last sample means the file holds last
                        // week's data and must be rewritten from the start.
                        if (dw != prevDw) {
                            append=false
                        } else {
                            append=true
                        }
                        prevDw = dw
                        // Calendar numbers days 1 to 7 starting with Sunday, so the names run from
                        // infosys1.txt to infosys7.txt.
                        String fileName = 'infosys' + dw + '.txt'
                        String date=df.format(new Date())
                        File fileInfo = new File( pathSysInfo, fileName )
                        try {
                            // keep appending if the file already belongs to today
                            if (fileInfo.exists()) {
                                List lines=fileInfo.readLines()
                                if (lines!=null && lines.size()>0 && lines.get( 0 ).trim().equalsIgnoreCase( date ) ) {
                                    append=true
                                }
                            }
                            String hrsStr=String.format( '%02d:%02d', hrs, mnts )
                            if (append) {
                                fileInfo.append(hrsStr + getInfoForChart() + '\n')
                            } else {
                                // A new file gets the date line, then a column header matching the
                                // fields that getInfoForChart produces.
                                fileInfo.write( date + '\n' )
                                fileInfo.append('hour:minutes|maxMemoryMb|usedMemoryMb|freeMemoryMb|procCpuPct|memoryPeak\n')
                                fileInfo.append(hrsStr + getInfoForChart() + '\n')
                            }
                        } catch (Exception ex) {
                            // A failed write is only logged; the loop keeps going and tries again
                            // at the next five-minute mark.
                            log.severe( 'error collecting system information into file ' + fileInfo.absolutePath + ' : ' + ex.getMessage() )
                        }

                        // Sleeping a full minute after a sample moves past the current minute, so
                        // the same five-minute mark is not sampled twice.
                        Thread.sleep( 60000 )
                    } else {
                        Thread.sleep( 10000 )
                    }
                }
            } catch (Exception e) {
                // Reached only by an exception outside the per-file block, such as an interrupted
                // sleep, and this ends the thread.
                log.severe( 'error collecting system information ' + e.getMessage() )
            }

         }

        /**
         * Builds the tail of a sample line, with each field led by a pipe; for example
         * "|2147|300|1847|12.34|512" follows "10:05". Long-to-decimal quotients are truncated to
         * whole megabytes when assigned to long.
         */
        String getInfoForChart() {

            long maxMemoryMb =  (Runtime.getRuntime().maxMemory() / 1000000 )

            long usedMemory =  Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
            long usedMemoryMb =  (usedMemory/1000000)

            long freeMemoryMb =  ((Runtime.getRuntime().maxMemory() - usedMemory)/1000000)

            OperatingSystemMXBean mxbean = ManagementFactory.getOperatingSystemMXBean()
            double procCpu = mxbean.getProcessCpuLoad()
            // A negative load means the value is unavailable, and it is recorded as 0 so the
            // column stays numeric.
            if (procCpu<0) {
                procCpu=0
            }
            String procCpuStr = String.format( "%.2f", procCpu*100)

            long peakSum=0
            try {
                // Peak use is summed over all memory pools, and each peak is reset after reading,
                // so the next sample only reflects the interval since this one.
                for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                    MemoryUsage peak = pool.getPeakUsage()
                    peakSum += peak.getUsed()
                    pool.resetPeakUsage()
                }
            } catch (Exception e) {}
            long peakSumMb =  (peakSum/1000000)
            // A zero sum, from no pools or a failure at the first one, falls back to the current
            // used memory.
            if (peakSum==0) {
                peakSumMb=usedMemoryMb
            }

            return '|' + maxMemoryMb + '|' + usedMemoryMb + '|' + freeMemoryMb + '|' + procCpuStr + '|' + peakSumMb
        }
    }
}
