package com.ixdaria.afc.uicomponent;

/**
 * The theme's palette and fonts under the name the screens implement; the values stand in Theme.
 */
public interface IxdariaTheme extends Theme
{
}
