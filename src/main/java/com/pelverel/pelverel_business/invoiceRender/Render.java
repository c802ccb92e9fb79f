package com.pelverel.pelverel_business.invoiceRender;

/**
 * The invoice's "render" object, filled by Gson. Numbers in the JSON arrive as their text.
 */
public class Render {
    private Sections[] sections;

    private String total;

    private String rounding;

    private String total_final;

    public Sections[] getSections ()
    {
        return sections;
    }

    public String getTotal ()
    {
        return total;
    }

    public String getRounding ()
    {
        return rounding;
    }

    public String getTotal_final ()
    {
        return total_final;
    }
}
