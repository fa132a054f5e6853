package com.telrevia.test;

import com.telrevia.solarb.SotSqlQuerier;

import java.util.Date;

/**
   Deletes from HCR every event whose expires time has passed, with its
   rows in the tables that hang off it, through SotSqlQuerier.
 */

public class DeleteExpiredEvents {

  public static void main(String[] args) throws Exception {
    System.out.println("HCR expired event delete started at " + new Date());
    SotSqlQuerier querier = new SotSqlQuerier();
    querier.deleteExpiredEvents();
  }
}
