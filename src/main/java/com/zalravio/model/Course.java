/*
 * Serializable course record that adds a name, a last study time and a user name to the
 * BasicEntity fields.
 */
package com.zalravio.model;

import java.io.Serializable;

public class Course extends BasicEntity implements Serializable {

    private static final long serialVersionUID = 5337186632969148661L;
    
    public String courseName;
    public String lastStudyTime;
    public String userName;
}
