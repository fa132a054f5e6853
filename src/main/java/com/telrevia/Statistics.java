/*
 * Both figures are worked out afresh from the held list on each call, and nothing is cached.
 */
package com.telrevia;

import java.util.List;

/**
 * Mean and (population) standard deviation of a list of values.
 */
public class Statistics
{
  private List<Double> data;

  public Statistics(List<Double> data)
  {
    this.data = data;
  }

  public double getMean()
  {
    double sum = 0.0;
    for (double d : data)
      sum += d;
    // An empty list gives 0.0 / 0, which is NaN.
    return sum / data.size();
  }

  public double getStdDev()
  {
    double mean = getMean();
    double sum = 0.0;
    for (double d : data)
      sum += (d - mean) * (d - mean);
    // For [1, 3]: the mean is 2, the squares sum to 2, and 2 / 2 = 1, so the result is 1.
    return Math.sqrt(sum / data.size());
  }
}
