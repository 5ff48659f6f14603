/*
 * Plain data holder with six public mutable fields, set either one at a time after the no-argument
 * constructor or all together through the full constructor.
 */
package com.brivovia.android;

public class Rule {
    public String email;
    public String owner;
    public String id;
    public boolean accept;
    public int write;
    public String permissionId;

    public Rule() {}

    public Rule(String email, String owner, String id, boolean accept, int write, String permissionId) {
        this.email = email;
        this.id = id;
        this.accept = accept;
        this.owner = owner;
        this.write = write;
        this.permissionId = permissionId;
    }

}
