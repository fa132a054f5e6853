package com.telrevia;

/**
 * How an uploaded VOEvent stands against the copy already in HER.
 */
public enum EventStatus
{
  NEW, REVISE, OBSOLETE
}
