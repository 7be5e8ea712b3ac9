package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.UIConstants;

import javax.swing.JPanel;

/**
 * The usage report page; the hover cells of its usage chart (UsageReportTooltip) belong to it.
 */
public class JUsageReportPanel extends JPanel implements UIConstants
{
}
