/*
 * Checks that Normalize converts a value to the standard unit of its dimension string and rejects
 * unknown units and non-numeric values with InvalidXmlException.
 */
package com.telrevia.heliokb.util.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrevia.heliokb.ingest.InvalidXmlException;

import org.junit.jupiter.api.Test;

class NormalizeTest
{
  @Test
  void valuesGoToTheStandardUnitOfTheirDimensions() throws Exception
  {
    // 171 Angstrom times 1e-8 cm per Angstrom gives 1.71e-6 cm.
    UnitValuePair p = Normalize.normalize("obs_meanwavel", "L", "171", "Angstrom");
    assertEquals(1.71e-6, p.getValue(), 1e-15);
    assertEquals("cm", p.getUnit());
    // 2000 m/s comes back as 2.0, so the standard unit for Lt is km/s.
    assertEquals(2.0, Normalize.normalize("cme_radiallinvel", "Lt", "2000", "m/s").getValue(), 1e-9);
    // no unit given: the value is taken as already standard
    assertEquals("mx", Normalize.normalize("unsignedflux", "BLL", "5e21", "").getUnit());
    assertThrows(InvalidXmlException.class, () -> Normalize.normalize("obs_meanwavel", "L", "171", "furlong"));
    assertThrows(InvalidXmlException.class, () -> Normalize.normalize("obs_meanwavel", "L", "blue", "cm"));
  }
}
