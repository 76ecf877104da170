/*
 * Holds one taxi position, which MainActivity shows in its status line.
 */
package br.zalmemex.pedido.manauarataxi.model;

/**
 * The taxi's position, as the hub sends it with "updateLocation".
 */
public class LocationUpdate {

    public double Latitude;
    public double Longitude;
}
