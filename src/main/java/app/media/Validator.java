package app.media;

public interface Validator {
    boolean validate(String first, String second, String third, String[] args, Object context) throws ActionException;
}
