/*
 * Holds an array of Subsections for invoice rendering and exposes it through a getter, a setter
 * and a debug toString.
 */
package com.pelverel.pelverel_business.invoiceRender;

public class Sections {
    private Subsections[] subsections;

    public Subsections[] getSubsections ()
    {
        return subsections;
    }

    public void setSubsections (Subsections[] subsections)
    {
        this.subsections = subsections;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [subsections = "+subsections+"]";
    }
}
