package com.pelverel.pelverel_business.invoiceRender;

/**
 * One three-column invoice row; bold applies to all three columns.
 */
public class Items {
    private boolean bold;

    private String item1;

    private String item2;

    private String item3;

    public boolean getBold ()
    {
        return bold;
    }

    public String getItem1 ()
    {
        return item1;
    }

    public String getItem2 ()
    {
        return item2;
    }

    public String getItem3 ()
    {
        return item3;
    }
}
