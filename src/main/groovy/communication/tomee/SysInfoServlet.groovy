/*
 * Serves one HTML page that charts one system metric over one day. doGet passes the prevday and
 * what query parameters to buildResponse, which fills the template fields and joins them in a
 * fixed order. getDaysInfo turns the day offset into the N of the infosysN.txt file under
 * pathSysInfo. That file's data lines become the chart's time labels and values. The page's radio
 * buttons reload the same URL carrying the other row's current choice, so every change of day or
 * metric is a fresh GET.
 */
package communication.tomee

import java.text.SimpleDateFormat

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 *  Servlet answering the URL sysinfo?prevday=x&what=y.
 *  It dynamically creates an html page with a day tabs row
 * and a further row to select which values to display for that day.
 * The values are read from the files infosysN.txt found under pathSysInfo,
 * where N is the day of the week picked from getDaysInfo() with prevday as index.
 * The first line of a file holds the date, the second one is a header and the
 * following lines hold '|' separated values: timestamp, -, used memory, free memory,
 * process cpu, used peak memory.
 * This servlet just uses the html canvas element + a library called Chart.min.js
 * together with utils.js.
 * The switch between days and between different system values is done through radio buttons.
 */
class SysInfoServlet  extends HttpServlet {
    /**
     * Directory holding the infosysN.txt files; it is static and not assigned here, so it must be
     * set before the first request. If it stays null, new File(null, name) resolves the name
     * against the working directory.
     */
    static String pathSysInfo

    /**
     * Page head: openWin keeps the checked metric and switches the day, while openWinRB keeps the
     * checked day and switches the metric; both navigate to sysinfo in the same window.
     */
    String pageInit="""
<!doctype html>
<html>
<head>
  <title>Line Chart</title>
  <script src="Chart.min.js"></script>
  <script src="utils.js"></script>
  <style>
    canvas{
      -moz-user-select: none;
      -webkit-user-select: none;
     -ms-user-select: none;
    }
    .ahbutton {
        display: inline-block;
        padding: 3px 10px;
        border: 1px solid #000;
        background: #eee;
    }
  </style>    
  <script>
    function openWin( pgNbr) {
        if (pgNbr === undefined) { pgNbr = 0;  }        
        what=document.querySelector('input[name="what"]:checked').id;      
        window.open("sysinfo?prevday=".concat(pgNbr).concat("&what=").concat(what),"_self");
    }
    function openWinRB( what) {
        if (what === undefined) { what = 0;  }        
        pgNbr=document.querySelector('input[name="ahbutton"]:checked').id;         
        window.open("sysinfo?prevday=".concat(pgNbr).concat("&what=").concat(what),"_self");
    }
  </script>
</head>

<body>
  <div style="width:75%;">
    <canvas id="canvas"></canvas>
  </div>    
   <form>
   """

    /**
     * Seven %s slots, one per day tab from today to today-6, each filled with either an empty
     * string or the checked attribute.
     */
    String pageMid0="""
     <input type="radio" name="ahbutton" id="0" onclick="openWin('0')" %s>today   &nbsp;&nbsp;
     <input type="radio" name="ahbutton" id="1" onclick="openWin('1')" %s>today-1 &nbsp;&nbsp;
     <input type="radio" name="ahbutton" id="2" onclick="openWin('2')" %s>today-2 &nbsp;&nbsp;
     <input type="radio" name="ahbutton" id="3" onclick="openWin('3')" %s>today-3 &nbsp;&nbsp;
     <input type="radio" name="ahbutton" id="4" onclick="openWin('4')" %s>today-4 &nbsp;&nbsp;
     <input type="radio" name="ahbutton" id="5" onclick="openWin('5')" %s>today-5 &nbsp;&nbsp;
     <input type="radio" name="ahbutton" id="6" onclick="openWin('6')" %s>today-6 &nbsp;&nbsp;
     <br>
     <br>
   """

    /**
     * Four %s slots in the order used, free, peak, cpu; the text ends by opening the labels array,
     * so the timestamp labels must be appended right after it.
     */
    String pageMid1= """
     <input type="radio" name="what" id="usedMemoryMb"  onclick="openWinRB('usedMemoryMb')"  %s >used memory
     <input type="radio" name="what" id="freeMemoryMb"  onclick="openWinRB('freeMemoryMb')" %s >free memoryMb
     <input type="radio" name="what" id="usedPeakMemoryMb" onclick="openWinRB('usedPeakMemoryMb')"  %s >used peak memory
     <input type="radio" name="what" id="procCpu"       onclick="openWinRB('procCpu')" %s>process cpu
   </form>

  <script>
    var config = {
      type: 'line',
      data: {
        labels: [
"""

    /**
     * Closes the labels array; its %s is the dataset label, which receives the day's date, and it
     * opens the data array that the values follow.
     */
    String pageMid2 = """ ],
       datasets: [{
         label: '%s',
         backgroundColor: window.chartColors.blue,
         borderColor: window.chartColors.blue,
         borderWidth: 2,
         data: [
"""

    /**
     * Two %s slots, chart title then y-axis label; the text ends inside the linear ticks object
     * after min: 0, so an optional max line can be appended before pageEnd closes it.
     */
    String pageMid3 = """
        ],
        pointRadius: 0,
        fill: false,
        }]
    },
    options: {
        animation: false,
        responsive: true,
        title: {
          display: true,
          text: '%s'
        },
        tooltips: {
          mode: 'index',
          intersect: false,
        },
        hover: {
          mode: 'nearest',
          intersect: true
        },
        scales: {
          xAxes: [{
            display: true,
            scaleLabel: {
              display: true,
              labelString: 'Time'
            }
          }],
          yAxes: [{
            display: true,
            scaleLabel: {
              display: true,
              labelString: '%s'
            }
          }]
        }
      }
    };

    Chart.scaleService.updateScaleDefaults('linear', {
         ticks: {
            min: 0,
 """

    String  pageEnd= """
         }
     });

    window.onload = function() {
      var ctx = document.getElementById('canvas').getContext('2d');
      window.myLine = new Chart(ctx, config);
    };
    
    var colorNames = Object.keys(window.chartColors);
  </script>
</body>
</html>
"""


    @Override
    void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Both parameters are passed as read, possibly null; buildResponse supplies the defaults.
        PrintWriter out = response.writer
        String prevDay=request.getParameter("prevday")
        String what=request.getParameter("what")
        String htmlResp = buildResponse(prevDay,what)
        out.println(htmlResp)
    }

    /**
     * Starts from defaults showing free memory, a '-/-/-' date and 'No data found', then
     * overwrites them from the file if it exists, or from the requested metric and a computed date
     * if not.
     */
    String buildResponse(String prevDayStr,String what) {
        int prevDay=0
        // A missing or non-numeric prevday leaves 0, meaning today.
        try {prevDay=Integer.parseInt(prevDayStr)} catch (Exception e) {}
        List list=getDaysInfo()
        ArrayList ahBt = new ArrayList()
        // Ten slots allow prevDay up to 9 without an index error, but only the first seven reach
        // the template, so 7 to 9 leave every day tab unchecked.
        for (int i=0;i<10;i++) { ahBt.add("")}
        if (prevDay > -1 && prevDay < 10) { ahBt.set(prevDay,"checked=\"true\"") }
        String pageMid0Completed = String.format(pageMid0, ahBt.get(0), ahBt.get(1), ahBt.get(2), ahBt.get(3),
                ahBt.get(4),ahBt.get(5),ahBt.get(6))
        StringBuffer labelsBuffer = new StringBuffer()
        StringBuffer dataBuffer = new StringBuffer()
        String pageMid3max=""
        String selectedDay=list.get(0)
        try {
            // An out-of-range offset such as -1 throws here and keeps today's entry. Example: on a
            // Tuesday the list is 3,2,1,7,6,5,4, so prevday=2 reads infosys1.txt.
            selectedDay=list.get(prevDay)
        } catch (Exception e) {}
        String fileName="infosys"+selectedDay+".txt"
        String pageMid1Completed = String.format(pageMid1,  "", "checked=\"true\"","","" )
        String pageMid2Completed = String.format(pageMid2, "-/-/-" )
        String pageMid3Completed = String.format(pageMid3,  "No data found", " ")
        File fileInfo=new File(pathSysInfo, fileName)
        if (fileInfo.exists()) {
            List lines=fileInfo.readLines()
            int counter=0
            // Default metric when none is requested, matching the free memory button preselected
            // above.
            if (what == null) { what="freeMemoryMb"}
            for ( String s in lines ) {
                counter++
                // first line contains the date. Use it in pageMid2Completed
                if (counter == 1 && s.contains("/")) {
                    pageMid2Completed = String.format(pageMid2, s.trim() )
                }
                if (counter < 3){continue}  // skip the date line and the header line
                // Columns by index: 0 timestamp, 2 used memory, 3 free memory, 4 process cpu, 5
                // used peak memory.
                String[] ss=s.split("\\|")
                // Each label is quoted and followed by a comma, as is each value below, giving
                // JavaScript arrays with a trailing comma, which the language accepts.
                labelsBuffer.append( "'"+ss[0]+"',")      // timestamp
                // Matching is a case-insensitive substring test; 'usedpeakmemory' does not contain
                // 'usedmemory', so peak requests pass this branch, and any unrecognised value ends
                // in the free memory branch. The fields are reformatted on each data line, so a
                // file with fewer than three lines keeps the defaults.
                if (what.toLowerCase().contains("usedmemory")) {
                    pageMid1Completed = String.format(pageMid1,  "checked=\"true\"", "","","" )
                    pageMid3Completed = String.format(pageMid3,  "Used Memory","Mb")
                    dataBuffer.append( ss[2]+","  )  // used Memory
                } else if ( what.toLowerCase().contains("usedpeakmemory") ) {
                    pageMid1Completed = String.format(pageMid1, "","","checked=\"true\"",""  )
                    pageMid3Completed = String.format(pageMid3, "Used Peak Memory","Mb")
                    dataBuffer.append( ss[5]+"," )   //peak used memory
                } else if (what.toLowerCase().contains("proccpu") ) {
                    pageMid1Completed = String.format(pageMid1, "","","","checked=\"true\""  )
                    pageMid3Completed = String.format(pageMid3, "Process Cpu","%")
                    dataBuffer.append( ss[4]+"," ) // process cpu
                    // Caps the cpu y axis at 100; the line lands after min: 0 inside the tick
                    // defaults.
                    pageMid3max="            max: 100"
                } else {
                    pageMid1Completed = String.format(pageMid1,  "", "checked=\"true\"","","" )
                    pageMid3Completed = String.format(pageMid3, "Free Memory","Mb")
                    dataBuffer.append( ss[3]+"," ) // free memory
                }
            }
        } else {
            if (what == null) { what="freeMemoryMb"}
            if (what.toLowerCase().contains("usedmemory")) {
                pageMid1Completed = String.format(pageMid1,  "checked=\"true\"", "","","" )
            } else if (what.toLowerCase().contains("usedpeakmemory")) {
                pageMid1Completed = String.format(pageMid1,  "","","checked=\"true\"","" )
            } else if (what.toLowerCase().contains("proccpu")) {
                pageMid1Completed = String.format(pageMid1,  "", "","","checked=\"true\"" )
            } else {
                pageMid1Completed = String.format(pageMid1,  "", "checked=\"true\"","","" )
            }
            pageMid3Completed = String.format(pageMid3, "No data found", " " )
            Calendar cal = Calendar.getInstance()
            // Without a file the shown date is computed instead: today minus prevDay days, so
            // prevDay 2 shows the date two days back.
            cal.add(Calendar.DATE,(prevDay*-1) )
            SimpleDateFormat df =new SimpleDateFormat("yyyy/MM/dd")
            pageMid2Completed = String.format(pageMid2, df.format(cal.time) )

        }
        // Order matters: labels sit between pageMid1 and pageMid2, values between pageMid2 and
        // pageMid3, and the max line inside the ticks object before pageEnd closes it.
        return pageInit+pageMid0Completed+pageMid1Completed+labelsBuffer.toString()+
                pageMid2Completed+
                dataBuffer.toString()+
                pageMid3Completed+pageMid3max+ pageEnd
    }

    /**
     * Returns day-of-week numbers as strings, index 0 being today's Calendar.DAY_OF_WEEK (1 Sunday
     * to 7 Saturday), counting down to 1 and then wrapping down from 7. Example: dw 3 gives
     * 3,2,1,7,6,5,4.
     */
    List<String> getDaysInfo() {
        Calendar c = Calendar.getInstance()
        int dw= c.get(Calendar.DAY_OF_WEEK)
        ArrayList list = new ArrayList()
        for (int i=dw;i>=1;i--) {
            list.add(""+i )
        }
        for (int i=7;i>dw;i--) {
            list.add(""+i )
        }
        list
    }

}
