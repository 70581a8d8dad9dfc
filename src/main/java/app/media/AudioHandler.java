package app.media;

public final class AudioHandler extends AudioCommandHandler {

    /**
     * Implementacion del metodo handle
     * 
     * @param prefix
     *            Prefijo de la accion (audio)
     * @param qualifier
     *            Calificador
     * @param method
     *            Metodo
     * @param params
     *            Parametros
     * @param target
     *            Nodo
     */
    public final boolean handle(String prefix, String qualifier, String method,
            String[] params, Object target) {
        // Only the "audio" prefix is handled here; any other prefix returns false without reaching
        // the superclass.
        if (prefix.equalsIgnoreCase("audio")) {
            // Lee la referencia al manejador de audio
            AudioManager audio = AudioManager.getInstance();

            if (method.equalsIgnoreCase("changeVolume")) {
                // A missing target is treated as handled, and nothing changes.
                if (target == null) {
                    return true;
                }
                if (target instanceof SlideBar) {
                    SlideBar slider = (SlideBar) target;

                    int current = AudioManager.getInstance().volume;
                    // Throws NumberFormatException if the slider text is not an integer.
                    int nVolume = Integer.parseInt(slider.getText());

                    // Steps once per call, however far the slider moved from the current volume.
                    if (nVolume > current) {
                        return volumeUp();
                    }
                    if (nVolume < current) {
                        return volumeDown();
                    }
                    return true;
                }
                return true;

            } else if (method.equalsIgnoreCase("updateAudioUI")) {

                // Sabe si existe el fader del audio
                SlideBar volumen = (SlideBar) ((Clip) target)
                        .findChild("volumenSlide");

                // Revisa si existe el nodo volume
                if (volumen != null) {
                    // Actualiza la barra de volumen
                    int volume = audio.volume;
                    int index = 0;

                    // Busca e indice de la escala
                    int alignValue = volume % 20;
                    // Rounds the volume to the nearest multiple of 20, with an exact tie rounding
                    // down. For example, 47 gives 40, 55 gives 60, and 50 gives 40.
                    if (alignValue == 0) {
                        index = volume;
                    } else if (alignValue > 10) {
                        index = volume + 20 - alignValue;
                    } else {
                        index = volume - alignValue;
                    }
                    // Cambia el valor del fader
                    volumen.setText(index + "");
                } else {
                    // Sabe si existe el switch del audio
                    Clip volumenSwitch = (Clip) ((Clip) target)
                            .findChild("volumenSwitch");

                    // Returns false only when the target has neither a volume slider nor a volume
                    // switch.
                    if (volumenSwitch == null) {
                        // No se encontro el control de volumen
                        return false;
                    }

                    // Busca el mute del audio
                    volumenSwitch.gotoFrame((audio.enabled) ? 1 : 0);
                }
                return true;

            } else if (method.equalsIgnoreCase("updateAudioClip")) {
                // Verifica si contiene un parametro
                String name = "";

                // Verifica si contiene un param como indicacion
                if (params.length > 0) {
                    // Lee el tag del clip
                    name = params[0];
                }

                // Busca la referencia al clip de la barra de volumen
                Clip vclip = (Clip) ((Clip) target).findChild(name);

                // Returns false when no child matches the name. With no params, the lookup uses
                // the empty name.
                if (vclip == null) {
                    // No se encontro el clip de la barra de volumen
                    return false;
                }

                // Actualiza la barra de volumen
                int volume = audio.volume;

                // Maps volume bands to frames: up to 10 is frame 0, 11 to 30 is frame 1, and so
                // on, ending with 91 to 100 as frame 5. Above 100, the frame is left unchanged but
                // the call still returns true.
                if (volume <= 10) {
                    vclip.gotoFrame(0);
                } else if (volume <= 30) {
                    vclip.gotoFrame(1);
                } else if (volume <= 50) {
                    vclip.gotoFrame(2);
                } else if (volume <= 70) {
                    vclip.gotoFrame(3);
                } else if (volume <= 90) {
                    vclip.gotoFrame(4);
                } else if (volume <= 100) {
                    vclip.gotoFrame(5);
                }
                return true;
            }

            // Llama al super
            return super.handle(prefix, qualifier, method, params, target);
        }

        return false;
    }
}
