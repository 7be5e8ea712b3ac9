/*
 * Two filter kinds; their declaration order fixes ordinals 0 and 1.
 */
package com.ixdaria.AlreRo.ui.backupsets;

public enum FilterType
{
  INCLUDE_EXCLUDE_FILTER,
  EXCLUDE_FILTER;
}
