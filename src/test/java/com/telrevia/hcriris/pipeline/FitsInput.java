package com.telrevia.hcriris.pipeline;

import java.io.File;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.NullDataHDU;

/**
 * Writes small FITS files (with nom-tam-fits) as the pipeline jobs read them: a level-2 SJI file
 * whose primary header carries iris_prep HISTORY lines, and an AIA cutout whose header sits in
 * HDU 1 with its QUALITY word.
 */
class FitsInput
{
  static File sji(File f, String... history) throws Exception
  {
    BasicHDU<?> hdu = FitsFactory.hduFactory(new short[2][2]);
    for (String h : history)
      hdu.getHeader().insertHistory(h);
    write(f, hdu);
    return f;
  }

  static File cutout(File f, int quality) throws Exception
  {
    BasicHDU<?> img = FitsFactory.hduFactory(new short[2][2]);
    img.getHeader().addValue("QUALITY", quality, "");
    write(f, new NullDataHDU(), img);
    return f;
  }

  private static void write(File f, BasicHDU<?>... hdus) throws Exception
  {
    f.getParentFile().mkdirs();
    try (Fits fits = new Fits())
    {
      for (BasicHDU<?> h : hdus)
        fits.addHDU(h);
      fits.write(f);
    }
  }
}
