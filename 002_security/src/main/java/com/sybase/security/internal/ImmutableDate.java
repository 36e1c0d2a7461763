/*
 * Each setter overridden here throws UnsupportedOperationException, and with only the implicit
 * no-argument constructor an instance holds the time at which it was made.
 */
package com.sybase.security.internal;

import java.util.Date;

/**
 * A date that cannot be changed after it is made.
 */
public class ImmutableDate extends Date
{
    private static final long serialVersionUID = 1L;

    @Override
    public void setTime(long time)
    {
        // setTime changes the stored milliseconds directly, so it is blocked like the
        // calendar-field setters below.
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setYear(int year)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setMonth(int month)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setDate(int date)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setHours(int hours)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setMinutes(int minutes)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setSeconds(int seconds)
    {
        throw new UnsupportedOperationException();
    }
}
