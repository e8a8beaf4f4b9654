/*
 * Fills annotated fields of a class or object from a command-line array. parse sorts the class's
 * own Arg fields into flagged fields, required positional fields and optional positional fields,
 * then walks the arguments once, converting each value through BasicTypeConverter and writing it
 * by reflection. Required positionals fill first, then optionals, and the last optional collects
 * every remaining value, so it can be an array or collection. A broken rule ends in fail, which
 * builds a usage line from the three groups and throws ArgParsingException; setIgnoreUnknownParams
 * has to be called before parse to take effect.
 */
package com.nortetix.shared;

import com.nortetix.data.BasicTypeConverter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ArgsParser {
  private boolean ignoreUnknownParams;

  /**
   * When on, flags this class does not know and values beyond the positional parameters are
   * skipped, so several objects can each take their own arguments from one command line.
   */
  public ArgsParser setIgnoreUnknownParams(boolean ignoreUnknownParams) {
    this.ignoreUnknownParams = ignoreUnknownParams;
    return this;
  }

  /**
   * Passes a null target, and Field.set accepts null only for static fields, so this form fills
   * the class's static annotated fields.
   */
  public void parse(Class<?> whichClass, String[] args) throws ArgParsingException {
    parse(whichClass, null, args);
  }

  public void parse(Object targetObject, String[] args) throws ArgParsingException {
    parse(targetObject.getClass(), targetObject, args);
  }

  public void parse(Class<?> whichClass, Object targetObject, String[] args) throws ArgParsingException {
    // A field with both flags is reachable under each; the lowercase map gives back the exact
    // spelling so a wrong-case flag can be named in the error.
    Map<String, Field> flagToField = new HashMap<>();
    Map<String, String> flagToFieldLowercase = new HashMap<>();
    List<Field> requiredParams = new LinkedList<>();
    List<String> flaggedParams = new ArrayList<>();
    List<Field> varParams = new LinkedList<>();

    // Only fields declared on this class are seen, not inherited ones, and positional fields are
    // filled in the order this array lists them.
    Field[] fields = whichClass.getDeclaredFields();
    for (Field field : fields) {
      Arg arg = field.getAnnotation(Arg.class);
      if (arg != null) {
        // Fields without any flag are positional parameters
        if (StringUtils.isEmpty(arg.shortFlag()) && StringUtils.isEmpty(arg.longFlag())) {
          if (arg.required()) {
            requiredParams.add(field);
          } else {
            varParams.add(field);
          }
        } else {
          boolean isBoolean = (field.getType() == Boolean.class || field.getType() == boolean.class);

          // Prefers the long flag and adds the field name only when a value follows, e.g.
          // [--verbose] for a boolean, or [-o out] for a field out that has only the short flag
          // -o.
          flaggedParams.add("[" + (StringUtils.isEmpty(arg.longFlag()) ? arg.shortFlag() : arg.longFlag()) + (isBoolean ? "" : (" " + field.getName())) + "]");

          if (!StringUtils.isEmpty(arg.shortFlag())) {
            flagToField.put(arg.shortFlag(), field);
            flagToFieldLowercase.put(arg.shortFlag().toLowerCase(), arg.shortFlag());
          }

          if (!StringUtils.isEmpty(arg.longFlag())) {
            flagToField.put(arg.longFlag(), field);
            flagToFieldLowercase.put(arg.longFlag().toLowerCase(), arg.longFlag());
          }
        }
      }
    }

    // Kept outside the try so the catch can name the flag that ran out of arguments.
    Field currentFlagField = null;
    try {
      // These copies shrink as positions fill; the originals stay whole for the usage text.
      List<Field> requiredParamsCopy = new ArrayList<>(requiredParams);
      List<Field> varParamsCopy = new ArrayList<>(varParams);
      Field currentOptionalParam = null;
      List<String> varArgValues = new ArrayList<>();

      // Trace with required src, optional mode and optional String[] files, args a b c d: a fills
      // src; b sets mode directly because files is still pending; c makes files current and, with
      // no optionals left, goes to varArgValues; d joins it, so files becomes [c, d] after the
      // loop.
      for(int n = 0; n < args.length; ++n) {
        String arg = args[n];

        // Exact flags are tested first, so a known flag is honored even while unknown ones are
        // ignored, and the token after a non-boolean flag is its value even when it begins with
        // '-'.
        if (flagToField.containsKey(arg)) {
          currentFlagField = flagToField.get(arg);
          Class<?> targetType = currentFlagField.getType();
          if (targetType != Boolean.class && targetType != Boolean.TYPE) {
            // Non-boolean flags take their value from the next argument
            ++n;
            // If the flag is the last argument, args[n] throws ArrayIndexOutOfBoundsException,
            // which the catch turns into a no-value error for this field.
            this.setRawValue(currentFlagField, targetObject, args[n]);
          } else {
            this.setConvertedValue(currentFlagField, targetObject, true);
          }
        } else {
          if (flagToFieldLowercase.containsKey(arg.toLowerCase())) {
            // A case-only mismatch fails even when unknown params are ignored.
            this.fail("Argument flag '" + arg + "' is invalid. Argument flags are case-sensitive, did you mean '" + flagToFieldLowercase.get(arg.toLowerCase()) + "'?", flaggedParams, requiredParams, varParams);
          } else if (ignoreUnknownParams && arg.startsWith("-")) {
            // Any other dash-prefixed token is dropped, including a negative number meant as a
            // positional value.
            continue;
          } else if (requiredParamsCopy.isEmpty()) {
            if (varParamsCopy.isEmpty()) {
              // Once every optional is assigned, surplus values are dropped while ignoring unknown
              // params, unless the last optional is an array or collection that can take them.
              if (ignoreUnknownParams && (currentOptionalParam == null || !isMultiValued(currentOptionalParam))) {
                continue;
              }
              if (currentOptionalParam == null) {
                this.fail("Too many parameters were supplied", flaggedParams, requiredParams, varParams);
              }
            } else {
              currentOptionalParam = varParamsCopy.remove(0);
            }

            // The last optional parameter collects all remaining values
            if (varParamsCopy.isEmpty()) {
              varArgValues.add(args[n]);
            } else {
              this.setRawValue(currentOptionalParam, targetObject, args[n]);
            }
          } else {
            Field field = requiredParamsCopy.remove(0);
            this.setRawValue(field, targetObject, arg);
          }
        }
      }

      if (!requiredParamsCopy.isEmpty()) {
        this.fail("Missing required parameters", flaggedParams, requiredParams, varParams);
      }

      // Without ignoring, surplus values still pile into varArgValues, so a single-valued last
      // optional holding more than one is rejected here.
      if (currentOptionalParam != null && !isMultiValued(currentOptionalParam) && varArgValues.size() > 1) {
        this.fail("Too many parameters were supplied", flaggedParams, requiredParams, varParams);
      }

      if (currentOptionalParam != null && !varArgValues.isEmpty()) {
        this.setRawValue(currentOptionalParam, targetObject, varArgValues);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      if (currentFlagField == null) {
        this.fail("Mismatch between expected and actual parameters", flaggedParams, requiredParams, varParams);
      } else {
        this.fail("No value specified for " + currentFlagField.getName(), flaggedParams, requiredParams, varParams);
      }
    }
  }

  private void setRawValue(Field field, Object targetObject, String argValue) {
    this.setConvertedValue(field, targetObject, BasicTypeConverter.convertObjectToClass(argValue, true, field.getType()));
  }

  /**
   * Assigns the values collected for the last optional, converting each one to the array component
   * type or the collection element type.
   */
  private void setRawValue(Field field, Object targetObject, List<String> argValues) {
    if (field.getType().isArray()) {
      Class<?> arrayType = field.getType().getComponentType();
      Object convertedArray = Array.newInstance(arrayType, argValues.size());
      for(int i = 0; i < argValues.size(); ++i) {
        Array.set(convertedArray, i, BasicTypeConverter.convertObjectToClass(argValues.get(i), true, arrayType));
      }

      this.setConvertedValue(field, targetObject, convertedArray);
    } else if (Collection.class.isAssignableFrom(field.getType())) {
      // The element type is the first type argument when it is a plain class, as String for
      // List<String>; a raw or wildcard type falls back to String.
      Class<?> elementType = field.getGenericType() instanceof ParameterizedType && ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] instanceof Class
          ? (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : String.class;
      List<?> convertedList = argValues.stream()
          .map(argValue -> BasicTypeConverter.convertObjectToClass(argValue, true, elementType))
          .collect(Collectors.toList());

      this.setConvertedValue(field, targetObject, convertedList);
    } else {
      // A single-valued field reaches this branch with exactly one value, since the check after
      // the loop rejects more and an empty list is never passed.
      if (argValues.size() != 1) {
        throw new IllegalStateException("No values supplied for field: " + field);
      }
      this.setRawValue(field, targetObject, argValues.get(0));
    }
  }

  private static boolean isMultiValued(Field field) {
    return field.getType().isArray() || Collection.class.isAssignableFrom(field.getType());
  }

  /**
   * Tries a plain write first, and only on IllegalAccessException makes the field accessible and
   * retries; an IllegalArgumentException from a value of the wrong type reaches the caller
   * unchanged.
   */
  private void setConvertedValue(Field field, Object targetObject, Object convertedValue) {
    try {
      try {
        field.set(targetObject, convertedValue);
      } catch (IllegalAccessException e) {
        field.setAccessible(true);
        try {
          field.set(targetObject, convertedValue);
        } catch (IllegalAccessException illegalAccessException) {
          throw new IllegalStateException("The args could not be set for " + targetObject + " because the field " + field + " is not accessible / writeable");
        }
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * The usage lists flag entries, then required field names, then optionals in brackets; optionals
   * mode and String[] files give [mode] [files...].
   */
  private void fail(String message, List<String> flaggedParams, List<Field> requiredParams, List<Field> varParams) throws ArgParsingException {
    StringBuilder varUsage = new StringBuilder();
    String delim = "";
    for (int n = 0; n < varParams.size(); n++) {
      Field field = varParams.get(n);
      varUsage.append(delim).append("[").append(field.getName());
      delim = " ";
      // A trailing array or collection parameter accepts multiple values
      if (n + 1 == varParams.size() && (field.getType().isArray() || Collection.class.isAssignableFrom(field.getType()))) {
        varUsage.append("...]");
      } else {
        varUsage.append("]");
      }
    }
    String usageMessage = "Usage: " + StringUtils.join(new String[]{StringUtils.join(flaggedParams, " "), StringUtils.join(requiredParams.stream().map(Field::getName), " "), varUsage.toString()}, " ");
    throw new ArgParsingException(message, usageMessage);
  }
}
