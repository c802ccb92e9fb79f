package com.pelverel.pelverel_business.invoiceRender;

/**
 * Plain holder for the items array of one invoice subsection.
 */
public class Subsections {
    private Items[] items;

    public Items[] getItems ()
    {
        return items;
    }
}
