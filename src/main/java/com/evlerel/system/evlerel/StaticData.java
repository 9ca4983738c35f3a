/*
 * Holds two fixed lookup lists built once in the constructor: two-letter region codes with their
 * display names, and a short list of integer codes. The getters return the stored lists themselves
 * rather than copies, so a caller that changes a returned list changes what every later caller
 * sees on the same instance.
 */
package com.evlerel.system.evlerel;

import java.util.ArrayList;
import java.util.Arrays;

class StaticData {

  /**
   * Each entry is a two-element list: index 0 holds the code and index 1 holds the display name.
   */
  private ArrayList<ArrayList<String>> us_states;
  private ArrayList<Integer> resident_relation;

  public StaticData() {

    us_states = new ArrayList<ArrayList<String>>();
    // Entries are sorted by code, not by name, so IA (Iowa) comes before ID (Idaho) and AR before
    // AZ. The 52 entries include DC and BS as well as the states.
    us_states.add(new ArrayList<String>(Arrays.asList("AK", "Alaska")));
    us_states.add(new ArrayList<String>(Arrays.asList("AL", "Alabama")));
    us_states.add(new ArrayList<String>(Arrays.asList("AR", "Arkansas")));
    us_states.add(new ArrayList<String>(Arrays.asList("AZ", "Arizona")));
    us_states.add(new ArrayList<String>(Arrays.asList("BS", "Bahamas")));
    us_states.add(new ArrayList<String>(Arrays.asList("CA", "California")));
    us_states.add(new ArrayList<String>(Arrays.asList("CO", "Colorado")));
    us_states.add(new ArrayList<String>(Arrays.asList("CT", "Connecticut")));
    us_states.add(new ArrayList<String>(Arrays.asList("DC", "District Of Columbia")));
    us_states.add(new ArrayList<String>(Arrays.asList("DE", "Delaware")));
    us_states.add(new ArrayList<String>(Arrays.asList("FL", "Florida")));
    us_states.add(new ArrayList<String>(Arrays.asList("GA", "Georgia")));
    us_states.add(new ArrayList<String>(Arrays.asList("HI", "Hawaii")));
    us_states.add(new ArrayList<String>(Arrays.asList("IA", "Iowa")));
    us_states.add(new ArrayList<String>(Arrays.asList("ID", "Idaho")));
    us_states.add(new ArrayList<String>(Arrays.asList("IL", "Illinois")));
    us_states.add(new ArrayList<String>(Arrays.asList("IN", "Indiana")));
    us_states.add(new ArrayList<String>(Arrays.asList("KS", "Kansas")));
    us_states.add(new ArrayList<String>(Arrays.asList("KY", "Kentucky")));
    us_states.add(new ArrayList<String>(Arrays.asList("LA", "Louisiana")));
    us_states.add(new ArrayList<String>(Arrays.asList("MA", "Massachusetts")));
    us_states.add(new ArrayList<String>(Arrays.asList("MD", "Maryland")));
    us_states.add(new ArrayList<String>(Arrays.asList("ME", "Maine")));
    us_states.add(new ArrayList<String>(Arrays.asList("MI", "Michigan")));
    us_states.add(new ArrayList<String>(Arrays.asList("MN", "Minnesota")));
    us_states.add(new ArrayList<String>(Arrays.asList("MO", "Missouri")));
    us_states.add(new ArrayList<String>(Arrays.asList("MS", "Mississippi")));
    us_states.add(new ArrayList<String>(Arrays.asList("MT", "Montana")));
    us_states.add(new ArrayList<String>(Arrays.asList("NC", "North Carolina")));
    us_states.add(new ArrayList<String>(Arrays.asList("ND", "North Dakota")));
    us_states.add(new ArrayList<String>(Arrays.asList("NE", "Nebraska")));
    us_states.add(new ArrayList<String>(Arrays.asList("NH", "New Hampshire")));
    us_states.add(new ArrayList<String>(Arrays.asList("NJ", "New Jersey")));
    us_states.add(new ArrayList<String>(Arrays.asList("NM", "New Mexico")));
    us_states.add(new ArrayList<String>(Arrays.asList("NV", "Nevada")));
    us_states.add(new ArrayList<String>(Arrays.asList("NY", "New York")));
    us_states.add(new ArrayList<String>(Arrays.asList("OH", "Ohio")));
    us_states.add(new ArrayList<String>(Arrays.asList("OK", "Oklahoma")));
    us_states.add(new ArrayList<String>(Arrays.asList("OR", "Oregon")));
    us_states.add(new ArrayList<String>(Arrays.asList("PA", "Pennsylvania")));
    us_states.add(new ArrayList<String>(Arrays.asList("RI", "Rhode Island")));
    us_states.add(new ArrayList<String>(Arrays.asList("SC", "South Carolina")));
    us_states.add(new ArrayList<String>(Arrays.asList("SD", "South Dakota")));
    us_states.add(new ArrayList<String>(Arrays.asList("TN", "Tennessee")));
    us_states.add(new ArrayList<String>(Arrays.asList("TX", "Texas")));
    us_states.add(new ArrayList<String>(Arrays.asList("UT", "Utah")));
    us_states.add(new ArrayList<String>(Arrays.asList("VA", "Virginia")));
    us_states.add(new ArrayList<String>(Arrays.asList("VT", "Vermont")));
    us_states.add(new ArrayList<String>(Arrays.asList("WA", "Washington")));
    us_states.add(new ArrayList<String>(Arrays.asList("WI", "Wisconsin")));
    us_states.add(new ArrayList<String>(Arrays.asList("WV", "West Virginia")));
    us_states.add(new ArrayList<String>(Arrays.asList("WY", "Wyoming")));

    // Eight values in this order: 10 to 70 in steps of ten, then 100. A value's position is not
    // its value divided by ten at the end of the list: index 7 holds 100, not 80.
    resident_relation = new ArrayList<Integer>();
    resident_relation.add(10);
    resident_relation.add(20);
    resident_relation.add(30);
    resident_relation.add(40);
    resident_relation.add(50);
    resident_relation.add(60);
    resident_relation.add(70);
    resident_relation.add(100);
  }

  /**
   * Returns the stored list; the inner two-element lists are shared as well.
   */
  public ArrayList<ArrayList<String>> getUsStates() {

    return (this.us_states);
  }

  /**
   * Returns the stored list, so changes made by a caller persist for this instance.
   */
  public ArrayList<Integer> getResidentRelations() {

    return (this.resident_relation);
  }
}
