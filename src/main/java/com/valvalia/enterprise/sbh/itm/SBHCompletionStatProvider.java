/*
 * Produces one semicolon-separated progress line per statistics call: current timestamp, total
 * busy hours, completions counted so far, and the integer percentage done. addCompletion only
 * bumps the counter, while getStatistic also refreshes the flag that complete() returns.
 */
package com.valvalia.enterprise.sbh.itm;

import com.ibm.tivoli.tnpmw.itm.intervallogger.ItmStatisticProvider;
import com.ibm.tivoli.tnpmw.itm.util.ItmHelper;

public class SBHCompletionStatProvider implements ItmStatisticProvider {
    private int totalBusyHours = 0; 
    private int completions = 0; 
    private boolean isComplete = false; 
    private ItmHelper itmHelper = new ItmHelper(); 
    
    public SBHCompletionStatProvider(int totalBusyHours) {
        this.totalBusyHours = totalBusyHours; 
    }

    public String getStatistic(long startTime, long interval) {
       // complete() returns this value, so it lags new completions until the next getStatistic
       // call.
       isComplete = (completions == totalBusyHours);
       
       StringBuilder builder = new StringBuilder();
       builder.append(String.format(itmHelper.getITMDate(System.currentTimeMillis()))).append(";");
       builder.append(totalBusyHours).append(";");
       builder.append(completions).append(";");
       // Integer division truncates; 2 of 3 gives 200 / 3 = 66.
       builder.append((completions * 100) / totalBusyHours);
       builder.append("\n");
       return builder.toString();
    }
    
    public void addCompletion (){
        this.completions++; 
    }
    
    public boolean complete (){
        return isComplete; 
    }
}
