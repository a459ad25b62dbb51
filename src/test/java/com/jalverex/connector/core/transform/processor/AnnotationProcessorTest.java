package com.jalverex.connector.core.transform.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Compiles small sources with the JDK's compiler, the test class path as processor path, so the
 * processor is found through its service file as a user's javac finds it.
 */
class AnnotationProcessorTest {
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    /**
     * The %s takes the platforms clause with its leading comma; formatting with "" leaves
     * platforms out, which must fail the build.
     */
    private static final String HEADER = """
            import com.jalverex.connector.core.transform.annotations.*;
            import java.util.List;

            @FunctionMetadata(name = "F", shortDescription = "Short.", longDescription = "Long.",
                    category = FunctionMetadata.Category.STRING%s)
            public class F {
            """;
    private static final String PLATFORMS = ", platforms = Platform.CLOUD";
    /**
     * Documents exactly the parameter a and the return value of F_OF_A.
     */
    private static final String JAVADOC = """
                /**
                 * @param a the value
                 * @return the result
                 */
            """;
    private static final String F_OF_A = "    public static String f(String a) { return a; }";

    @TempDir
    Path dir;

    private DiagnosticCollector<JavaFileObject> diagnostics;

    /**
     * Compiles source as F.java into the temp directory and returns whether javac succeeded.
     * Diagnostics are kept for the asserts, and extra options follow the defaults.
     */
    private boolean compile(String source, String... processorOptions) throws IOException {
        // The public class is named F, so the file must be F.java or javac rejects it.
        Path file = dir.resolve("F.java");
        Files.writeString(file, source);
        String classPath = System.getProperty("java.class.path");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            // The processor path is the test class path so the processor is found through its
            // service file; -d puts the classes and the metadata JSON in dir.
            List<String> options = Stream.concat(Stream.of("-d", dir.toString(), "-classpath", classPath, "-processorpath", classPath),
                    Stream.of(processorOptions)).toList();
            // A null Writer sends other compiler output to System.err; null classes names nothing
            // to process beyond the source file.
            return compiler.getTask(null, fileManager, diagnostics, options, null, fileManager.getJavaFileObjects(file)).call();
        }
    }

    /**
     * Fails unless the compile succeeds and the JSON holds exactly one function, which it returns.
     */
    private JsonNode onlyFunction(String source) throws Exception {
        assertTrue(compile(source), () -> diagnostics.getDiagnostics().toString());
        // The file name is read from the processor's private constant, so renaming that constant
        // doesn't break these tests.
        Field fileName = AnnotationProcessor.class.getDeclaredField("JSON_FILE_NAME");
        fileName.setAccessible(true);
        JsonNode functions = JSON_MAPPER.readTree(dir.resolve((String)fileName.get(null)).toFile()).get("functions");
        assertEquals(1, functions.size());
        return functions.get(0);
    }

    @Test
    void metadataHoldsEveryFieldOfTheFunction() throws Exception {
        JsonNode function = onlyFunction(HEADER.formatted(", platforms = {Platform.CLOUD, Platform.SOFTWARE}")
                .replace("public class", "@ReleaseStage(ReleaseStage.Stage.BETA)\npublic class") + """
                    @RegisteredFunction
                    public static void concat() {
                    }

                    /**
                     * Joins two strings.
                     *
                     * @param a the first string,
                     *          never null
                     * @param second the second string
                     * @return both strings joined
                     */
                    @FunctionElementsMetadata
                    public static String apply(String a, String second) {
                        return a + second;
                    }
                }
                """);

        assertEquals(JSON_MAPPER.readTree("""
                {"id": "concat", "name": "F (Beta)", "shortDescription": "Short.", "longDescription": "Long.",
                 "category": "String", "platforms": ["cloud", "software"], "releaseStage": "beta",
                 "parameters": [
                   {"name": "a", "dataType": "java.lang.String", "description": "the first string, never null"},
                   {"name": "second", "dataType": "java.lang.String", "description": "the second string"}],
                 "returnValue": {"dataType": "java.lang.String", "description": "both strings joined"}}
                """), function);
    }

    /**
     * Boolean and Character become primitives, numbers become java.lang.Number, dates become
     * java.lang.String, and lists and arrays become Array<...>. Varargs stay java.lang.String[],
     * while an array return becomes Array<java.lang.String>.
     */
    @Test
    void typesAreReportedAsTheUiTypes() throws Exception {
        JsonNode function = onlyFunction(HEADER.formatted(PLATFORMS) + """
                    /**
                     * @param wrapper w
                     * @param number n
                     * @param date d
                     * @param list l
                     * @param array a
                     * @param reported r
                     * @param constant c
                     * @param any o
                     * @param rest v
                     * @return r
                     */
                    @RegisteredFunction
                    @FunctionElementsMetadata
                    public static String[] f(Boolean wrapper, long number, java.time.LocalDate date, List<Integer> list,
                            double[] array, @ReportedType(String.class) Object reported,
                            @InputStrategy(InputStrategy.Strategy.CONSTANT_ONLY) Character constant,
                            @InputStrategy(InputStrategy.Strategy.ANY) Object any, String... rest) {
                        return rest;
                    }
                }
                """);

        assertEquals(JSON_MAPPER.readTree("""
                [{"name": "wrapper", "dataType": "boolean", "description": "w"},
                 {"name": "number", "dataType": "java.lang.Number", "description": "n"},
                 {"name": "date", "dataType": "java.lang.String", "description": "d"},
                 {"name": "list", "dataType": "Array<java.lang.Number>", "description": "l"},
                 {"name": "array", "dataType": "Array<java.lang.Number>", "description": "a"},
                 {"name": "reported", "dataType": "java.lang.String", "description": "r"},
                 {"name": "constant", "dataType": "char", "parameterType": "constant", "description": "c"},
                 {"name": "any", "dataType": "java.lang.Object", "description": "o"},
                 {"name": "rest", "dataType": "java.lang.String[]", "description": "v"}]
                """), function.get("parameters"));
        assertEquals("Array<java.lang.String>", function.get("returnValue").get("dataType").asString());
    }

    /**
     * Writes a source file in its first round, as many processors do, so javac runs another round
     * with no @FunctionMetadata class in it.
     */
    @SupportedAnnotationTypes("*")
    @SupportedSourceVersion(SourceVersion.RELEASE_17)
    public static class SourceGenerator extends AbstractProcessor {
        /**
         * process runs once per round; without this flag a later round would create Generated
         * again, which the Filer rejects.
         */
        private boolean generated;

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
            if (!generated) {
                generated = true;
                try (Writer writer = processingEnv.getFiler().createSourceFile("Generated").openWriter()) {
                    writer.write("class Generated {}");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Claims no annotations, so the other processor still receives them.
            return false;
        }
    }

    @Test
    void metadataIsWrittenBesideAnotherProcessorsGeneratedSources() throws Exception {
        String source = HEADER.formatted(PLATFORMS) + JAVADOC + "    @RegisteredFunction\n    @FunctionElementsMetadata\n" + F_OF_A + "\n}\n";
        // Naming processors with -processor turns off service lookup, so both must be listed.
        assertTrue(compile(source, "-processor", AnnotationProcessor.class.getName() + "," + SourceGenerator.class.getName()),
                () -> diagnostics.getDiagnostics().toString());
        assertTrue(Files.exists(dir.resolve("Generated.class")));
    }

    /**
     * Each case gives the platforms clause, the class body and the start of the expected error
     * message.
     */
    static Stream<Arguments> badDeclarations() {
        // Valid javadoc and both annotations for a method with one parameter a; each case swaps in
        // a different method or edits the javadoc.
        String documented = JAVADOC + "    @RegisteredFunction\n    @FunctionElementsMetadata\n";
        return Stream.of(
                Arguments.of(PLATFORMS, documented + F_OF_A + "\n    @RegisteredFunction\n    public static void g() {}",
                        "The class F annotated with @FunctionMetadata must annotate exactly one method with @RegisteredFunction"),
                Arguments.of(PLATFORMS, "    @RegisteredFunction\n" + F_OF_A,
                        "The class F annotated with @FunctionMetadata must have at least one method annotated with @FunctionElementsMetadata"),
                Arguments.of("", documented + F_OF_A,
                        "The class F annotated with @FunctionMetadata must have the required 'platform' function metadata."),
                Arguments.of(PLATFORMS, "    @RegisteredFunction\n    @FunctionElementsMetadata\n" + F_OF_A,
                        "The method F.f(java.lang.String) is missing javadoc"),
                Arguments.of(PLATFORMS, documented + "    public static String f(String a, String b) { return a; }",
                        "The method F.f(java.lang.String,java.lang.String) is missing javadoc for the parameter called 'b'"),
                Arguments.of(PLATFORMS, documented.replace("@return the result", "@return") + F_OF_A,
                        "The method F.f(java.lang.String) is missing javadoc for the return value"),
                Arguments.of(PLATFORMS, documented.replace("the value", "the {@code value}") + F_OF_A,
                        "The method F.f(java.lang.String) contains an inline tag '{@code value}' within javadoc of the parameter called 'a'."),
                Arguments.of(PLATFORMS, documented + "    @ReportedType(String.class)\n" + F_OF_A,
                        "The method F.f(java.lang.String) has @ReportedType on an element with type java.lang.String, which is not Object"),
                Arguments.of(PLATFORMS, documented + "    public static String f(byte a) { return null; }",
                        "The method F.f(byte) byte is not supported as a parameter type"),
                Arguments.of(PLATFORMS, documented + "    public static String f(List<Short> a) { return null; }",
                        "The method F.f(java.util.List<java.lang.Short>) has invalid list type java.util.List<java.lang.Short>:"),
                Arguments.of(PLATFORMS, documented + "    public static String f(java.math.BigDecimal a) { return null; }",
                        "The method F.f(java.math.BigDecimal) has unsupported type java.math.BigDecimal"));
    }

    @ParameterizedTest
    @MethodSource("badDeclarations")
    void eachReportedErrorFailsTheCompile(String platforms, String body, String message) throws IOException {
        assertFalse(compile(HEADER.formatted(platforms) + body + "\n}\n"));
        // Only the start is compared, since some messages, such as the list type one, go on after
        // a colon. A null Locale gives the default locale's text.
        assertTrue(diagnostics.getDiagnostics().stream()
                        .filter(diagnostic -> diagnostic.getKind() == Diagnostic.Kind.ERROR)
                        .anyMatch(diagnostic -> diagnostic.getMessage(null).startsWith(message)),
                () -> diagnostics.getDiagnostics().toString());
    }
}
