package com.ms.com;

/** Stand-in for Microsoft VM's COM variant: carries the value it was made with. */
public class Variant
{
    private final String value;

    public Variant()
    {
        this("");
    }

    public Variant(String value)
    {
        this.value = value;
    }

    public String toString()
    {
        return value;
    }
}
