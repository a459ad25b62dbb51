/*
 * Builds a JSON catalogue of transformation functions at compile time from classes annotated
 * @FunctionMetadata and writes it as a pretty-printed resource to the class output. For each such
 * class, the name of its single @RegisteredFunction method becomes the id. Each
 * @FunctionElementsMetadata method becomes one entry whose name, descriptions, category, platforms
 * and release stage come from annotations. Parameter and return descriptions come from the
 * method's Javadoc, and their types are reduced by normalizeType and standardizeBaseType to a few
 * reported names. Every validation problem goes through addErrorToBuildFailure and processing
 * continues, so one run reports all problems it finds.
 */
package com.jalverex.connector.core.transform.processor;

import com.google.auto.service.AutoService;
import com.jalverex.connector.core.transform.annotations.FunctionElementsMetadata;
import com.jalverex.connector.core.transform.annotations.FunctionMetadata;
import com.jalverex.connector.core.transform.annotations.InputStrategy;
import com.jalverex.connector.core.transform.annotations.Platform;
import com.jalverex.connector.core.transform.annotations.RegisteredFunction;
import com.jalverex.connector.core.transform.annotations.ReleaseStage;
import com.jalverex.connector.core.transform.annotations.ReportedType;

import java.io.IOException;
import java.io.Writer;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@SupportedAnnotationTypes("com.jalverex.connector.core.transform.annotations.FunctionMetadata")
@SupportedSourceVersion(SourceVersion.RELEASE_17)
@AutoService(Processor.class)
public final class AnnotationProcessor extends AbstractProcessor {
    /**
     * Resource name, created in the empty package so it lands at the root of the class output.
     */
    private static final String JSON_FILE_NAME = "pubsubplus-connector-transform-functions-metadata.json";

    private static final Pattern INLINE_TAG_REGEX = Pattern.compile("\\{@\\w+.*?\\}");
    /**
     * Used with matches(), so group 1 is everything before the final "[]": "java.lang.String[]"
     * gives "java.lang.String", while "int[][]" gives "int[]", which standardizeBaseType then
     * rejects.
     */
    private static final Pattern ARRAY_TYPE_REGEX = Pattern.compile("(.+?)\\[]");
    /**
     * Only a parameterized List matches, e.g. group 1 of "java.util.List<java.lang.Integer>" is
     * "java.lang.Integer"; a raw "java.util.List" falls through to standardizeBaseType and is
     * reported as unsupported.
     */
    private static final Pattern LIST_TYPE_REGEX = Pattern.compile("java.util.List<(.+?)>");


    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // The last round, and a round with no @FunctionMetadata class, such as one for another
        // processor's generated sources, return before building and writing the JSON.
        if (roundEnv.processingOver() || annotations.isEmpty())
            return true;

        // The mapper and the root node with its "functions" array are built fresh on each call
        // that passes the check above.
        JsonMapper jsonMapper = JsonMapper.builder().build();
        ObjectNode topLevelNode = jsonMapper.createObjectNode()
                .put("description", "A collection of supported transformation functions");
        ArrayNode functionsNode = topLevelNode.putArray("functions");

        // Iterate over elements annotated with the annotation to process
        for (Element elem : roundEnv.getElementsAnnotatedWith(FunctionMetadata.class)) {

            // An element whose kind is not CLASS, such as an interface or an enum, is skipped
            // without an error.
            if (elem.getKind() != ElementKind.CLASS) {
                continue;
            }

            FunctionMetadata metadataAnnotation = elem.getAnnotation(FunctionMetadata.class);
            ReleaseStage releaseStageAnnotation = elem.getAnnotation(ReleaseStage.class);

            var registeredFunctions = elem.getEnclosedElements().stream()
                    .filter(elem2 -> elem2.getKind() == ElementKind.METHOD)
                    .filter(elem2 -> elem2.getAnnotation(RegisteredFunction.class) != null)
                    .map(elem2 -> elem2.getSimpleName().toString())
                    .toList();
            String functionId;
            // Zero or several @RegisteredFunction methods report an error and leave the id null,
            // so every entry built for this class then carries a null "id".
            if (registeredFunctions.size() == 1) {
                functionId = registeredFunctions.get(0);
            } else {
                addErrorToBuildFailure(String.format("The class %s annotated with @FunctionMetadata must annotate exactly one method with @RegisteredFunction", elem));
                functionId = null;
            }

            // Functions added by earlier classes must not count for this class
            int functionCountBefore = functionsNode.size();

            // Process methods annotated @FunctionElementsMetadata (if any)
            for (Element elem2 : elem.getEnclosedElements()) {
                if (elem2.getKind() != ElementKind.METHOD) {
                    continue;
                }

                FunctionElementsMetadata functionElementsMetadataAnnotation = elem2.getAnnotation(FunctionElementsMetadata.class);
                if (functionElementsMetadataAnnotation == null) {
                    continue;
                }

                ExecutableElement execElem = (ExecutableElement)elem2;
                String commonErrorPrefix = String.format("The method %s.%s", elem.getSimpleName(), execElem);

                // One entry per @FunctionElementsMetadata method, so a class with two such methods
                // yields two entries with the same id and name.
                ObjectNode functionNode = functionsNode.addObject();
                functionNode.put("id", functionId);
                // A release stage appends its label in parentheses, e.g. name "Concat" with label
                // "Beta" gives "Concat (Beta)". Without @ReleaseStage the name is used as is.
                functionNode.put("name", metadataAnnotation.name() +
                        Optional.ofNullable(releaseStageAnnotation).map(ReleaseStage::value).map(ReleaseStage.Stage::getLabel).map(s -> " (%s)".formatted(s)).orElse(""));
                functionNode.put("shortDescription", metadataAnnotation.shortDescription());
                functionNode.put("longDescription", metadataAnnotation.longDescription());
                functionNode.put("category", metadataAnnotation.category().getCategory());

                ArrayNode platformsNode = functionNode.putArray("platforms");
                // An empty platforms array reports an error but still leaves an empty "platforms"
                // array in the entry.
                if (metadataAnnotation.platforms() == null || metadataAnnotation.platforms().length == 0) {
                    addErrorToBuildFailure(String.format("The class %s annotated with @FunctionMetadata must have the required 'platform' function metadata.", elem));
                } else {
                    Arrays.stream(metadataAnnotation.platforms())
                            .map(Platform::getName)
                            .forEach(platformsNode::add);
                }

                if (releaseStageAnnotation != null) {
                    functionNode.put("releaseStage", releaseStageAnnotation.value().getName());
                }

                // With no doc comment the error is reported and processJavadoc returns an empty
                // map, so each parameter and the return value then report missing javadoc too.
                String functionJavadoc = processingEnv.getElementUtils().getDocComment(execElem);
                if (functionJavadoc == null || functionJavadoc.isBlank()) {
                    addErrorToBuildFailure(String.format("%s is missing javadoc", commonErrorPrefix));
                }
                Map<String, String> elementsWithJavadoc = processJavadoc(functionJavadoc);

                ArrayNode parametersNode = functionNode.putArray("parameters");
                List<? extends VariableElement> parameters = execElem.getParameters();
                for (int i = 0; i < parameters.size(); i++) {
                    VariableElement parameter = parameters.get(i);
                    String parameterName = parameter.getSimpleName().toString();

                    // Parse parameter type string
                    TypeMirror declaredParameterType = parameter.asType();
                    // If getOverriddenType reports an error it returns null, Optional.map turns
                    // that into an empty Optional, and the declared type is used instead.
                    TypeMirror parameterType = Optional.ofNullable(parameter.getAnnotation(ReportedType.class))
                            .map(reportedType -> getOverriddenType(reportedType, declaredParameterType, commonErrorPrefix))
                            .orElse(declaredParameterType);

                    // Only the last parameter of a varargs method counts. Its type string ends in
                    // "[]", and normalizeType keeps that form instead of "Array<...>".
                    boolean isVarArg = (i == parameters.size() - 1) && execElem.isVarArgs();
                    ObjectNode parameterNode = parametersNode.addObject();
                    parameterNode.put("name", parameterName);
                    // normalizeType returns null after reporting an unsupported type, and the
                    // entry then holds a null "dataType".
                    parameterNode.put("dataType", normalizeType(parameterType.toString(), isVarArg, commonErrorPrefix));

                    InputStrategy inputStrategyAnnotation = parameter.getAnnotation(InputStrategy.class);
                    if (inputStrategyAnnotation != null) {
                        String parameterTypeString;
                        // Only CONSTANT_ONLY produces a "parameterType" field; any other strategy
                        // leaves it out.
                        switch (inputStrategyAnnotation.value()) {
                            case CONSTANT_ONLY:
                                parameterTypeString = "constant";
                                break;
                            default:
                                parameterTypeString = null;
                                break;
                        }
                        if (parameterTypeString != null) {
                            parameterNode.put("parameterType", parameterTypeString);
                        }
                    }

                    // Parse the javadoc block
                    String javadocDescription = elementsWithJavadoc.get(parameterName);
                    if (javadocDescription == null || javadocDescription.isBlank()) {
                        addErrorToBuildFailure(String.format("%s is missing javadoc for the parameter called '%s'", commonErrorPrefix, parameter.getSimpleName()));
                    } else {
                        // A description containing an inline tag is reported but still written to
                        // the entry.
                        String inlineTag = findInlineTag(javadocDescription);
                        if (inlineTag != null) {
                            addErrorToBuildFailure(String.format("%s contains an inline tag '%s' within javadoc of the parameter called '%s'. This is not allowed as the description is displayed in the UI.", commonErrorPrefix, inlineTag, parameter.getSimpleName()));
                        }
                        parameterNode.put("description", javadocDescription);
                    }
                }

                // Parse return type string
                TypeMirror declaredReturnType = execElem.getReturnType();
                // @ReportedType on the method itself overrides the reported return type, under the
                // same Object-only rule as for parameters.
                TypeMirror returnType = Optional.ofNullable(elem2.getAnnotation(ReportedType.class))
                        .map(reportedType -> getOverriddenType(reportedType, declaredReturnType, commonErrorPrefix))
                        .orElse(declaredReturnType);

                ObjectNode returnValueNode = functionNode.putObject("returnValue");
                // A void method reports the type string "void", which standardizeBaseType rejects
                // as unsupported.
                returnValueNode.put("dataType", normalizeType(returnType.toString(), false, commonErrorPrefix));

                // Parse the javadoc block
                String javadocDescription = elementsWithJavadoc.get("return");
                if (javadocDescription == null || javadocDescription.isBlank()) {
                    addErrorToBuildFailure(String.format("%s is missing javadoc for the return value", commonErrorPrefix));
                } else {
                    String inlineTag = findInlineTag(javadocDescription);
                    if (inlineTag != null) {
                        addErrorToBuildFailure(String.format("%s contains an inline tag '%s' within javadoc of the return value. This is not allowed as the description is displayed in the UI.", commonErrorPrefix, inlineTag));
                    }
                    returnValueNode.put("description", javadocDescription);
                }

            }

            // The count taken before this class's methods isolates its own additions, because the
            // array already holds entries from earlier classes.
            if(functionsNode.size() == functionCountBefore) {
                addErrorToBuildFailure(String.format("The class %s annotated with @FunctionMetadata must have at least one method annotated with @FunctionElementsMetadata", elem));
            }

        }

        // Write the generated json to a resource file
        try {
            // The file is written even when errors were reported, holding whatever entries were
            // built.
            String generatedJsonFile = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(topLevelNode);
            // The Filer rejects creating the same resource twice in one compilation with a
            // FilerException. That exception is an IOException, so the catch below reports it as a
            // build error.
            FileObject file = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, "", JSON_FILE_NAME);
            try (Writer writer = file.openWriter()) {
                writer.write(generatedJsonFile);
            }
        } catch (IOException e) {
            addErrorToBuildFailure("Failed to write JSON file: " + e.getMessage());
        }

        return true;
    }

    private Map<String, String> processJavadoc(String javadoc) {
        Map<String, String> javadocMap = new HashMap<>();
        if (javadoc == null || javadoc.isBlank()) {
            return javadocMap;
        }

        String[] lines = javadoc.split("\n");
        String currentKey = null;
        StringBuilder currentValue = new StringBuilder();

        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("@param")) {
                if (currentKey != null) {
                    javadocMap.put(currentKey, currentValue.toString().trim());
                }
                // The name is the token after the first single space, so the line is expected to
                // read "@param name description".
                currentKey = line.split(" ")[1];
                // The search for the name starts after "@param" so that a short name cannot match
                // inside the tag itself. For example, in "@param a the value", indexOf("a", 6) is
                // 7, plus length 1 gives 8, and the trimmed rest is "the value".
                currentValue = new StringBuilder(line.substring(line.indexOf(currentKey, "@param".length()) + currentKey.length()).trim());
            } else if (line.startsWith("@return")) {
                if (currentKey != null) {
                    javadocMap.put(currentKey, currentValue.toString().trim());
                }
                currentKey = "return";
                currentValue = new StringBuilder(line.substring("@return".length()).trim());
            } else if (line.startsWith("@")) {
                // Other block tags, such as @throws or @see, end the current description.
                if (currentKey != null) {
                    javadocMap.put(currentKey, currentValue.toString().trim());
                }
                currentKey = null;
            } else if (currentKey != null) {
                // Each line is trimmed before joining, so Javadoc indentation collapses into
                // single spaces between lines.
                currentValue.append(" ").append(line);
            }
        }

        // Stores the description still open when the comment ends.
        if (currentKey != null) {
            javadocMap.put(currentKey, currentValue.toString().trim());
        }

        return javadocMap;
    }

    /**
     * Returns the first inline tag found, or null when there is none.
     */
    private String findInlineTag(String input) {
        Matcher matcher = INLINE_TAG_REGEX.matcher(input);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    private TypeMirror getOverriddenType(ReportedType reportedType, TypeMirror actualType, String commonErrorPrefix) {
        // @ReportedType may only narrow an element declared as Object
        if (!actualType.toString().equals(Object.class.getName())) {
            addErrorToBuildFailure("%s has @ReportedType on an element with type %s, which is not Object".formatted(commonErrorPrefix, actualType));
            return null;
        }

        String typeName;
        // Reading a Class-valued annotation member at compile time usually throws
        // MirroredTypeException because the class is not loaded. The exception carries the
        // TypeMirror, so the catch is the normal path and the name lookup below is used only when
        // the class is available.
        try {
            typeName = reportedType.value().getName();
        } catch (MirroredTypeException e) {
            return e.getTypeMirror();
        }
        return processingEnv.getElementUtils().getTypeElement(typeName).asType();
    }

    /**
     * Examples: "java.lang.String[]" becomes "Array<java.lang.String>", or "java.lang.String[]"
     * for a vararg. "java.util.List<java.lang.Integer>" becomes "Array<java.lang.Number>". Any
     * other string goes straight to standardizeBaseType. The error prefix passed for arrays and
     * lists also names the whole type, so the message shows both the container and the rejected
     * element type.
     */
    private String normalizeType(String type, boolean isVarArg, String commonErrorPrefix) {
        Matcher arrayMatcher = ARRAY_TYPE_REGEX.matcher(type);
        Matcher listMatcher = LIST_TYPE_REGEX.matcher(type);
        if (arrayMatcher.matches()) {
            String arrayElemType = arrayMatcher.group(1);
            String streamlinedElementType = standardizeBaseType(arrayElemType, "%s has invalid array type %s: ".formatted(commonErrorPrefix, type));
            // An invalid element type has already been reported, so null is passed back to be
            // written as the dataType.
            if(streamlinedElementType == null) { return null; }
            return isVarArg ? streamlinedElementType + "[]" : "Array<%s>".formatted(streamlinedElementType);
        } else if (listMatcher.matches()) {
            String listElemType = listMatcher.group(1);
            String streamlinedElementType = standardizeBaseType(listElemType, "%s has invalid list type %s: ".formatted(commonErrorPrefix, type));
            return streamlinedElementType != null ? "Array<%s>".formatted(streamlinedElementType) : null;
        } else {
            return standardizeBaseType(type, commonErrorPrefix);
        }
    }

    /**
     * Reduces a type name to one of five reported names: java.lang.String, java.lang.Number,
     * java.lang.Object, boolean or char. Boxed Boolean and Character become their primitive names,
     * and the primitive names themselves pass through unchanged. Any other name, e.g.
     * java.util.Map, reports an error and returns null.
     */
    private String standardizeBaseType(String type, String commonErrorPrefix) {
        if(type.equals(Boolean.class.getName())) {
            type = "boolean";
        } else if (type.equals(Character.class.getName())) {
            type = "char";
        }

        else if (isTypeOneOf(type, Set.of(byte.class, Byte.class))) {
            // byte and short, boxed or not, are rejected with their own message instead of being
            // mapped to Number.
            addErrorToBuildFailure("%s %s is not supported as a parameter type".formatted(commonErrorPrefix, type));
            return null;
        } else if (isTypeOneOf(type, Set.of(short.class, Short.class))) {
            addErrorToBuildFailure("%s %s is not supported as a parameter type".formatted(commonErrorPrefix, type));
            return null;
        }  else if (isTypeOneOf(type, Set.of(double.class, Double.class, float.class, Float.class, int.class, Integer.class, long.class, Long.class))) {
            // Every listed integer and floating-point type, boxed or not, is reported as
            // java.lang.Number, e.g. "int" and "java.lang.Long".
            type = Number.class.getName();

        } else if (isTypeOneOf(type, Set.of(DayOfWeek.class, LocalDate.class, LocalDateTime.class, LocalTime.class, Month.class, MonthDay.class, OffsetDateTime.class, OffsetTime.class, Temporal.class, TemporalAccessor.class, Year.class, YearMonth.class, ZonedDateTime.class, ZoneOffset.class, Instant.class))) {
            // Date-time types, including the Temporal and TemporalAccessor interfaces, are
            // reported as strings.
            type = String.class.getName();

        } else if (isTypeOneOf(type, Set.of(Locale.class, ZoneId.class))) {
            type = String.class.getName();
        }

        if (Set.of(String.class.getName(), Number.class.getName(), Object.class.getName(), "boolean", "char").contains(type)) {
            return type;
        } else {
            addErrorToBuildFailure("%s has unsupported type %s".formatted(commonErrorPrefix, type));
            return null;
        }
    }

    /**
     * Compares against Class.getName(), which gives "int" for primitives and the dotted name for
     * the listed top-level classes, matching how TypeMirror.toString prints them.
     */
    private <T> boolean isTypeOneOf(String type, Set<Class<? extends T>> matchTypes) {
        return matchTypes.stream().map(Class::getName).anyMatch(type::equals);
    }

    /**
     * An ERROR diagnostic makes the compilation fail, but the caller keeps going, so later
     * problems are still reported in the same run.
     */
    private void addErrorToBuildFailure(String msg) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg);
    }
}
