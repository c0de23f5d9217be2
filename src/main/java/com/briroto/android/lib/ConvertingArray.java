/*
 * Presents a converted view of another GArray. Indexing, enumeration and iteration read from the
 * source and pass each element through the converter at access time, so the view follows later
 * changes to the source. Only clone builds the converted elements up front, into a new GVector.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A {@link GArray} implementation that converts elements
 * obtained from the specified source.
 *
 * @param <FROM>  the type of source elements from which they will be converted
 * @param <TO>  the type of elements to be returned in place of the source ones
 */
class ConvertingArray<FROM, TO> implements GArray<TO>
{
    private GArray<FROM>                    source;
    private Converter<FROM, TO>             converter;
    
    public ConvertingArray(GArray<FROM> source, Converter<FROM, TO> converter)
    {
        this.source = source;
        this.converter = converter;
    }
    
    /**
     * Converts every element once, in index order. The returned GVector is detached from the
     * source, so later source changes don't show in it. An empty source yields an empty vector.
     */
    @Override
    public GArray<TO> clone()
    {
        // Make a new copy with elements.
        int size = source.length();
        GVector<TO> vector = new GVector<TO>(size);
        for (int i=0; i<size; ++i) {
            FROM element = source.at(i);
            vector.addElement(converter.convert(element));
        }
        return vector;
    }

    /**
     * Nothing is cached: each call converts again, so two calls with the same index invoke the
     * converter twice.
     */
    @Override
    public TO at(int index)
    {
        return converter.convert(source.at(index));
    }
    
    @Override
    public Enumeration<TO> elements()
    {
        // Return the elements.
        return (new ConvertingEnumeration(source.elements(), converter));
    }

    @Override
    public Iterator<TO> iterator()
    {
        return (new ConvertingIterator(source.iterator(), converter));
    }    
    
    /**
     * Elements map one to one, so the view always has the source's length.
     */
    @Override
    public int length()
    {
        return source.length();
    }
    
    /**
     * Wraps the source enumeration and converts each element only as it is taken.
     */
    private class ConvertingEnumeration implements Enumeration<TO>
    {
    
        private Enumeration<FROM>            sourceEnumeration;
        private Converter<FROM, TO>          converter;
        
        public ConvertingEnumeration(Enumeration<FROM> sourceEnumeration, Converter<FROM, TO> converter)
        {
            this.sourceEnumeration = sourceEnumeration;
            this.converter = converter;
        }

        @Override
        public boolean hasMoreElements()
        {
            return sourceEnumeration.hasMoreElements();
        }

        @Override
        public TO nextElement()
        {
            return converter.convert(sourceEnumeration.nextElement());
        }
    }
    
    /**
     * Wraps the source iterator the same way; hasNext defers entirely to the source.
     */
    private class ConvertingIterator implements Iterator<TO>
    {
        private Iterator<FROM>              sourceIterator;
        private Converter<FROM, TO>         converter;

        public ConvertingIterator(Iterator<FROM> sourceIterator, Converter<FROM, TO> converter)
        {
            this.sourceIterator = sourceIterator;
            this.converter = converter;
        }

        @Override
        public boolean hasNext()
        {
            return sourceIterator.hasNext();
        }

        @Override
        public TO next()
        {
            return converter.convert(sourceIterator.next());
        }

        /**
         * Removal through this iterator leaves the source untouched and throws nothing.
         */
        @Override
        public void remove()
        {
            // Do nothing.
        }
    }

}
