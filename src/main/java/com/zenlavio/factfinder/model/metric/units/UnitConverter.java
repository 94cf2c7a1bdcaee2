/*
 * Single-method contract for mapping a numeric value into another unit.
 */
package com.zenlavio.factfinder.model.metric.units;

public interface UnitConverter
{
   public Number convert(Number from);
}
