package com.e2e.stingray.service.addon.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Runs the installer as its own JVM, as "java -jar" does, on a copy of the stand-in installation.
 */
class InstallerRun {
  static final Path STUBS = Paths.get("stubs").toAbsolutePath();
  static final Path EXAMPLE = Paths.get("example", "plugin-1.0").toAbsolutePath();

  static Path copyInstallation(Path dir) throws IOException {
    final Path base = dir.resolve("base");
    FileUtils.copyDirectory(STUBS.resolve("installation").toFile(), base.toFile());
    return base;
  }

  static Path zip(Path folder, Path zip) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(folder)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
        Files.copy(file, out);
      }
    }
    return zip;
  }

  /**
   * Runs the program in dir with the JVM options and arguments; returns what it printed on stdout.
   */
  static String run(Path dir, List<String> jvmOptions, String... args) throws Exception {
    final List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(jvmOptions);
    command.add(AddOnServiceApp.class.getName());
    command.addAll(Arrays.asList(args));
    final Process process = new ProcessBuilder(command).directory(dir.toFile())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream in = process.getOutputStream()) {
      final boolean ended = process.waitFor(5, TimeUnit.MINUTES);
      final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!ended) {
        process.destroyForcibly();
        throw new AssertionError("installer did not end: " + output);
      }
      return output;
    }
  }

  static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
