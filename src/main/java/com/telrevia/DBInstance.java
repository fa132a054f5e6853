package com.telrevia;

/**
 * The database servers a run can be pointed at through DBInst.DB_INST.
 */
public enum DBInstance
{
  HELIODB2, HELIODB3, HELIODB4, KYOTO
}
