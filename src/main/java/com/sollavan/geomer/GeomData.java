/*
 * Holds one geo mark or message: ids, type, coordinates, author, recipient, time, note, like
 * counts and an image string.
 */
package com.sollavan.geomer;

public class GeomData {
	int Id;
	int Type;
	double Lat;
	double Lon;
	int Id_user;
	String Note;
	long Time;
	int Id_rcp;
	int DisLike;
	int Like;
	String Img;
	
	
	/**
	 * The argument order puts _time before _note, unlike the field order.
	 */
	GeomData(int _id, int _type, double _lat, double _lon, int _id_user, long _time, String _note,int _id_rcp, int _dis_like, int _like, String _img) {
		Id=_id;
		Type =_type; 
		Lat=_lat;
		Lon=_lon;
		Id_user=_id_user;
		Note = _note; 
		Time =_time;
		Id_rcp=_id_rcp; 
		DisLike=_dis_like;
		Like=_like;
		Img=_img;
	}
}
