/*
 * Marks a point by its center coordinates, which default to 0,0, and can have a DescriptorData
 * attached later through the setter; the descriptor starts as null.
 */
package com.jalbevia.clientplz.data;

public class TagData
{
    public int centerX;
    public int centerY;
    protected DescriptorData descriptorData;

    public TagData()
    {
        centerX = 0;
        centerY = 0;
        descriptorData = null;
    }

    public TagData(int centerX, int centerY)
    {
        this.centerX = centerX;
        this.centerY = centerY;
        descriptorData = null;
    }

    public DescriptorData getDescriptorData()
    {
        return this.descriptorData;
    }
    
    public void setDescriptorData(DescriptorData descriptorData)
    {
    	this.descriptorData = descriptorData;
    }
}
