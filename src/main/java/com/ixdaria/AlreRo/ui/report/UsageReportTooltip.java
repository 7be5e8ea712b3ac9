/*
 * JavaFX hover target that shows a popup of usage figures for one backup set and destination: the
 * date title, destination, backup set name, total size, and backup, restore and utilities transfer
 * sizes. The constructor stacks captions and values in two VBox columns inside an HBox, which
 * becomes the popup's content. Names are resolved from the live backup set through
 * BackupSetActions and fall back to those in UsageData. Mouse enter swaps a color in this pane's
 * style and shows or reveals the popup near the cursor; mouse exit swaps it back and hides only
 * the content.
 */
package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.UsageData;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

final class UsageReportTooltip extends StackPane
{
	UsageReportTooltip(final JUsageReportPanel parent, String title, UsageData usageData)
	{
		this.title = title;

		this.usageData = usageData;

		try
		{
			setPrefSize(10, 10);
			
			// Indents the three transfer rows by 25 pixels so they read as parts of the Data
			// transfer heading.
			VBox.setMargin(backupLabel, new Insets(0, 0, 0, 25));
			VBox.setMargin(restoreLabel, new Insets(0, 0, 0, 25));
			VBox.setMargin(utilitiesLabel, new Insets(0, 0, 0, 25));
			
			labelColumn.getChildren().add(dateLabel);
			labelColumn.getChildren().add(destinationLabel);
			labelColumn.getChildren().add(backupSetLabel);
			labelColumn.getChildren().add(totalSizeLabel);
			labelColumn.getChildren().add(dataTransferLabel);
			labelColumn.getChildren().add(backupLabel);
			labelColumn.getChildren().add(restoreLabel);
			labelColumn.getChildren().add(utilitiesLabel);
			
			valueColumn.getChildren().add(dateValue);
			valueColumn.getChildren().add(destinationValue);
			valueColumn.getChildren().add(backupSetValue);
			valueColumn.getChildren().add(totalSizeValue);
			// dataTransferValue gets no text, so it stays blank and keeps the value column aligned
			// with the Data transfer heading.
			valueColumn.getChildren().add(dataTransferValue);
			valueColumn.getChildren().add(backupValue);
			valueColumn.getChildren().add(restoreValue);
			valueColumn.getChildren().add(utilitiesValue);
			
			contentBox.getChildren().add(labelColumn);
			contentBox.getChildren().add(valueColumn);
		    
	        contentBox.setSpacing(20);
		    contentBox.setPadding(new Insets(5, 5, 5, 5));
	        contentBox.setStyle("-fx-background-color: linear-gradient(#FDF490, #E6D94B)");

	        // Zero offsets spread the shadow evenly on all sides of the box.
	        DropShadow dropShadow = new DropShadow();
	        dropShadow.setOffsetY(0);
	        dropShadow.setOffsetX(0);
	        contentBox.setEffect(dropShadow);

	        popup.getContent().add(contentBox);

			String backupSetId = this.usageData.getBackupSetId();
			BackupSet backupSet = BackupSetActions.getBackupSetById(backupSetId);
			String backupSetName = backupSet != null ? backupSet.getName() : this.usageData.getBackupSetName();

			String destinationId = this.usageData.getDestinationId();
			// The destination is only searched when the backup set was found, so a missing set
			// always uses the destination name stored in the usage data.
			AbstractDestination destination = backupSet == null ? null : backupSet.getDestinationSettings().findDestinationById(destinationId);
			String destinationName = destination != null ? destination.getName() : this.usageData.getDestinationName();

	    	// Each byte count is formatted with NumberUtil.formatBytes using 1 as its second
	    	// argument.
	    	long totalSizeValue = this.usageData.getTotalSize();
			String totalSizeString = NumberUtil.formatBytes(totalSizeValue, 1);

	    	long backupValue = this.usageData.getBackupSize();
			String backupString = NumberUtil.formatBytes(backupValue, 1);

	    	long restoreValue = this.usageData.getRestoreSize();
			String restoreString = NumberUtil.formatBytes(restoreValue, 1);

	    	long utilitiesValue = this.usageData.getUtilitiesSize();
			String utilitiesString = NumberUtil.formatBytes(utilitiesValue, 1);

	        dateLabel.setText(UIResources.resources.getMessage("DATE"));
	        dateValue.setText(title);

	        destinationLabel.setText(UIResources.resources.getMessage("DESTINATION"));
	        destinationValue.setText(destinationName);

	        backupSetLabel.setText(UIResources.resources.getMessage("BACKUP_SET"));
	        backupSetValue.setText(backupSetName);

	        totalSizeLabel.setText(UIResources.resources.getMessage("TOTAL_SIZE"));
	        this.totalSizeValue.setText(totalSizeString);

	        dataTransferLabel.setText(UIResources.resources.getMessage("DATA_TRANSFER"));

	        backupLabel.setText(UIResources.resources.getMessage("BACKUP"));
	        this.backupValue.setText(backupString);
	        
	        restoreLabel.setText(UIResources.resources.getMessage("RESTORE"));
	        this.restoreValue.setText(restoreString);
	        
	        utilitiesLabel.setText(UIResources.resources.getMessage("UTILITIES"));
	        this.utilitiesValue.setText(utilitiesString);

	        setOnMouseEntered(new EventHandler<MouseEvent>()
		    {
				@Override 
		        public final void handle(MouseEvent mouseEvent) 
		        {
    				// Changes only occurrences of "#FFFFFF" in this pane's style; a style without
    				// it is left as is.
    				setStyle(getStyle().replaceAll("#FFFFFF", "#000000"));

                	// A popup that is already showing only had its content hidden on exit, so
                	// making the content visible again is enough.
                	if(UsageReportTooltip.this.popup.isShowing())
                	{
                		UsageReportTooltip.this.contentBox.setVisible(true);
                	}
                	else
                	{
            			// Shows the popup owned by this pane, 10 pixels right of and 5 pixels
            			// below the cursor on screen.
            			UsageReportTooltip.this.popup.show(
            					UsageReportTooltip.this, mouseEvent.getScreenX() + 10, mouseEvent.getScreenY() + 5);
                	}
				}
		    });

	        setOnMouseExited(new EventHandler<MouseEvent>()
		    {
				@Override 
		        public final void handle(MouseEvent e) 
		        {
	                // Reverses the color swap made on mouse enter.
	                setStyle(getStyle().replaceAll("#000000", "#FFFFFF"));

	                if(UsageReportTooltip.this.popup.isShowing())
	                {
            			// hiding the popup would make the label disappear, so only hide its content
                		UsageReportTooltip.this.contentBox.setVisible(false);
	                }
				}
		    });
		}
		catch(Exception ex)
		{ 
		    ex.printStackTrace();
		}
	}
	
	private UsageData usageData;
	
	private String title = "";

    /**
     * Created once per tooltip and reused on every hover, so its content is added only once in the
     * constructor.
     */
    private Popup popup = new Popup();

    private HBox contentBox = new HBox();

    private VBox labelColumn = new VBox();
    private VBox valueColumn = new VBox();
    
    private Label dateLabel = new Label();
    private Label dateValue = new Label();
    private Label destinationLabel = new Label();
    private Label destinationValue = new Label();
    private Label backupSetLabel = new Label();
    private Label backupSetValue = new Label();
    private Label totalSizeLabel = new Label();
    private Label totalSizeValue = new Label();
    private Label dataTransferLabel = new Label();
    private Label dataTransferValue = new Label();
    private Label backupLabel = new Label();
    private Label backupValue = new Label();
    private Label restoreLabel = new Label();
    private Label restoreValue = new Label();
    private Label utilitiesLabel = new Label();
    private Label utilitiesValue = new Label();
}
