/*
 * Holds one PowerSupplySelectPanel for the entity and registers that panel as the entity's
 * observer.
 */
package EvriVex.micro;

import com.velvera.ipmi.microblade.MicroBladeEntity;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Status view of one chassis: shows its PowerSupplySelectPanel, which follows the entity's
 * changes.
 */
public class NodeStatusPanel extends JPanel {

    /**
     * These are public mutable statics, so any change affects every panel.
     */
    public static int numberOfPS = 8;

    public static int numberOfSwitch = 4;

    // the labels of this view; clicking one selects it and deselects the others
    final List<LabelMicroComponent> componentGroup = new ArrayList<LabelMicroComponent>();

    public NodeStatusPanel(MicroBladeEntity entity) {
        super(new BorderLayout());
        PowerSupplySelectPanel selectPanel = new PowerSupplySelectPanel(entity, this);
        add(selectPanel, BorderLayout.CENTER);
        // The panel is registered after it is built and added, so it only hears of changes from
        // then on.
        entity.addObserver(selectPanel);
    }
}
