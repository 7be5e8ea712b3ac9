/*
 * A destination list whose rows are drawn by the pool-aware group renderer, installed after the
 * superclass has set up the list.
 */
package com.ixdaria.AlreRo.uicomponent;

public class JAddNewDestGroupList extends JAddNewDestList {
    /**
     * Creates new form JAddNewDestGroupList
     */
    public JAddNewDestGroupList() {
        super();

        try {
            jList.setCellRenderer(new JAddNewDestGroupList$AddNewDestGroupListCellRenderer());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
