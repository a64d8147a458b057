/*
 * Exposes two debug endpoints that read HTTPClientManager's call counters and return them as one
 * HTML string, with one "time-url-total" entry per counter joined by <BR />. /callsCounter keeps
 * only counters whose last call falls in the current clock minute, and /callsCounterAll keeps
 * every counter; both sort the entries as plain text.
 */
package nl.allemex.pt.controllers;

import com.evmero.exchange.generic.HTTPClientManager;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import nl.allemex.pt.utils.Util;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/debug/**")
public class DebugController {
  /**
   * Minute precision pattern shared by both endpoints; because seconds are dropped, any call in
   * the same clock minute as now passes the filter in calls().
   */
  private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

  @RequestMapping("/callsCounter")
  public String calls(){
    List<String> list = new ArrayList<>();
    String now = Util.getDateTime().format(format);
    HTTPClientManager.getCallsCounter().forEach(callCounterData -> {
      String format1 = callCounterData.getLastCallTime().format(format);
      // Both strings come from the same fixed-length pattern, so contains acts as equality here: a
      // last call at 14:07:59 matches a now of 14:07:10 but not one of 14:08:00.
      if(format1.contains(now)){
        list.add(String.format("%s-%s-%s",callCounterData.getLastCallTime().format(format),callCounterData.getUrl(),callCounterData.getTotalCalls()));
      }
    } );
    // Text sorting on a dd-MM-yyyy prefix orders entries by day number first, so across months the
    // order is not chronological.
    list.sort(Comparator.comparing(String::toString));
    return list.stream().collect(Collectors.joining("<BR />"));
  }
  @RequestMapping("/callsCounterAll")
  public String allCalls(){
    List<String> list = new ArrayList<>();
    HTTPClientManager.getCallsCounter().forEach(callCounterData -> {
        list.add(String.format("%s-%s-%s",callCounterData.getLastCallTime().format(format),callCounterData.getUrl(),callCounterData.getTotalCalls()));
    } );
    list.sort(Comparator.comparing(String::toString));
    return list.stream().collect(Collectors.joining("<BR />"));
  }
}
