/*
 * Plain data holder for one alarm: a name, Lat and Lot coordinates, a radius, and the On, Sound
 * and Vibra flags, all set by the constructor.
 */
package com.sollavan.geomer;

public class Alarm {
    String Name;
    double Lat,Lot;
    double Radius;
    boolean On,Sound,Vibra;

    Alarm(String _name, double _lat, double _lot, double _radius, boolean _sound, boolean _vibra, boolean _on)
    {
        this.Name=_name;
        this.On=_on;
        this.Sound=_sound;
        this.Vibra=_vibra;
        this.Lat=_lat;
        this.Lot=_lot;
        this.Radius=_radius;
    }
}
