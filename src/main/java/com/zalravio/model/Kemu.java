/*
 * Serializable Kemu record adding a string id, a name and an int type to the BasicEntity fields.
 */
package com.zalravio.model;

import java.io.Serializable;

public class Kemu extends BasicEntity implements Serializable {

    private static final long serialVersionUID = 3457542384413993731L;
    
    public String kemuId;
    public String kemuName;
    public int type;
    
    /**
     * Shows only id and name; type and the inherited fields are omitted.
     */
    public String toString(){
    	return "kemuId = "+kemuId+", "+ "kemuName = "+kemuName;
    }
}
