/*
 * Serializable Banji record that adds string ids, a name, a study time and a download flag, plus
 * an int type, to the BasicEntity fields.
 */
package com.zalravio.model;

import java.io.Serializable;

public class Banji extends BasicEntity implements Serializable {

    private static final long serialVersionUID = -2582136387329548426L;
    public String banjiId;
    public String banjiName;
    public String kemuId;
    public String studyTime;
    public String IsDownload;
    public int type;
}
