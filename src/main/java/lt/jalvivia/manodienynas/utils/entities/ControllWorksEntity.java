/*
 * Groups ControllEntity items under one label.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;
import java.util.List;

public class ControllWorksEntity {
    private String mGroupLabel = null;
    /**
     * Starts empty, and Controlls() returns this live list so callers can add to it directly. The
     * one-arg Controlls replaces the list.
     */
    private List<ControllEntity> mControlls = new ArrayList<ControllEntity>();

    public ControllWorksEntity(String label) {
        GroupLabel(label);
    }

    public List<ControllEntity> Controlls() {
        return mControlls;
    }

    public void Controlls(List<ControllEntity> mControlls) {
        this.mControlls = mControlls;
    }

    public String GroupLabel() {
        return mGroupLabel;
    }

    public void GroupLabel(String mGroupLabel) {
        this.mGroupLabel = mGroupLabel;
    }
}
