/*
 * Draws each chassis module as an opaque label whose text, tooltip, background and border are all
 * rebuilt by refresh. Every setter stores its flag and then calls refresh, so the label always
 * matches its fields. Subclasses supply the name and may change the state words or what counts as
 * active. Labels that share one componentGroup list behave like radio buttons on click.
 */
package EvriVex.micro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A module of the chassis view: shows its name and state as text and tooltip, and its state as
 * background: grey absent, red alert, green on, dark off. Clicking selects it within its group.
 * A top-row label has its thick edge on top, a bottom-row label at the bottom.
 */
public abstract class LabelMicroComponent extends JLabel implements MouseListener {

    /**
     * The background is picked from these four colours in refresh, and dark OFF switches the text
     * to white.
     */
    static final Color ABSENT = Color.LIGHT_GRAY;
    static final Color ALERT = new Color(220, 70, 50);
    static final Color ON = new Color(70, 170, 80);
    static final Color OFF = new Color(70, 70, 70);

    /**
     * This list is shared with the other labels of the group and stays null until
     * setComponentGroup is called; select then marks only this label.
     */
    protected List<LabelMicroComponent> componentGroup;
    protected NodeStatusPanel nodestatusPanel;
    protected int number;
    protected boolean topRow;
    protected boolean exist;
    protected boolean powerOn;
    protected boolean alertVisible;
    protected boolean selected;

    protected LabelMicroComponent(boolean topRow) {
        this.topRow = topRow;
        setOpaque(true);
        setHorizontalAlignment(CENTER);
        setPreferredSize(new Dimension(120, 44));
        addMouseListener(this);
        // This call runs the subclass's overrides before the subclass constructor body, so their
        // fields still hold Java defaults (false, 0) at that point.
        refresh();
    }

    /** The module name, e.g. "PS A1". */
    protected abstract String getModuleName();

    /** The state words shown under the name. */
    protected String getStateText() {
        if (!exist) {
            return "absent";
        }
        return (powerOn ? "on" : "off") + (alertVisible ? ", alert" : "");
    }

    /** Whether the module counts as running for the colour. */
    protected boolean isActive() {
        return powerOn;
    }

    protected void refresh() {
        String state = getStateText();
        // Spaces in the state become &nbsp; so the state words stay on one line, e.g. "on, alert"
        // becomes "on,&nbsp;alert".
        setText("<html><center>" + getModuleName() + "<br>" + state.replace(" ", "&nbsp;") + "</center></html>");
        setToolTipText(getModuleName() + ": " + state);
        // Precedence: absent beats alert, and alert beats running. A present, powered supply with
        // an error is therefore red, and an absent one with an error is grey.
        Color bg = !exist ? ABSENT : alertVisible ? ALERT : isActive() ? ON : OFF;
        setBackground(bg);
        setForeground(bg == OFF ? Color.WHITE : Color.BLACK);
        Color edge = selected ? Color.BLUE : Color.GRAY;
        int thin = selected ? 3 : 1;
        // The thick 4-pixel edge sits on top for the top row and at the bottom otherwise; the
        // other edges are 1 pixel gray, or 3 pixels blue when selected.
        setBorder(BorderFactory.createMatteBorder(topRow ? 4 : thin, thin, topRow ? thin : 4, thin, edge));
    }

    /** Selects this label and deselects every other label of the group. */
    public void select() {
        // Only labels that were selected are cleared and repainted, and this label need not be in
        // the group to clear the others.
        if (componentGroup != null) {
            for (LabelMicroComponent label : componentGroup) {
                if (label != this && label.selected) {
                    label.selected = false;
                    label.refresh();
                }
            }
        }
        selected = true;
        refresh();
    }

    public void setComponentGroup(List<LabelMicroComponent> componentGroup) {
        this.componentGroup = componentGroup;
    }

    public void setNodestatusPanel(NodeStatusPanel nodestatusPanel) {
        this.nodestatusPanel = nodestatusPanel;
    }

    public void setNumber(int number) {
        this.number = number;
        refresh();
    }

    public void setExist(boolean exist) {
        this.exist = exist;
        refresh();
    }

    /** Only a status of exactly 1 reads on. */
    public void setPowerStatus(byte powerStatus) {
        // A status of 2 or 0xFF therefore reads off, just like 0.
        powerOn = powerStatus == 1;
        refresh();
    }

    public void setAlertVisible(boolean alertVisible) {
        this.alertVisible = alertVisible;
        refresh();
    }

    public boolean isExist() {
        return exist;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public boolean isAlertVisible() {
        return alertVisible;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A click only selects the label; the other listener methods do nothing.
        select();
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
