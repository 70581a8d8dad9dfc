package app.media;

/**
 * Interfaz de marca, sin miembros.
 */
public interface Event
{

}
