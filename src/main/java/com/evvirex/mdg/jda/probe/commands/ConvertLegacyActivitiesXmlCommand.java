/*
 * Recursively walks the folder given by -o and converts each legacy activity XML file it finds
 * into one flat output folder given by -n. execute creates the output folder first, then
 * convertFolder descends through subfolders. Each file ending in ".xml" is read as a string,
 * passed to LegacyAdlToNewAdlConverter, and written under its own file name in the output folder.
 * Files with the same name in different subfolders map to the same output path, so the one written
 * last replaces the earlier one.
 */
package com.evvirex.mdg.jda.probe.commands;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;
import com.evvirex.mdg.jda.probe.DaProbe;
import com.evvirex.mdg.jda.probe.LegacyAdlToNewAdlConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.converters.FileConverter;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

@Parameters(commandNames = "convert", commandDescription = "Convert legacy DA activities")
public class ConvertLegacyActivitiesXmlCommand implements DaProbe.Command {
    private static final Logger logger = DA.logger;
    @Parameter(names = "-o", description = "old activity files folder", required = true, converter = FileConverter.class)
    private File oldActivitiesFolder;
    @Parameter(names = "-n", description = "new activity files folder", required = true, converter = FileConverter.class)
    private File newActivitiesFolder;

    @Override
    public void execute() throws Exception {
        // mkdirs also creates any missing parent folders, and its result is ignored, so an output
        // folder that already exists is accepted.
        newActivitiesFolder.mkdirs();
        convertFolder(oldActivitiesFolder);
    }

    private void convertFolder(File folder)
            throws DaConfigurationException, IOException, SAXException, ParserConfigurationException {
        logger.info("Converting folder " + folder.getAbsolutePath());
        System.out.println("Converting folder " + folder.getAbsolutePath());
        // Each folder reached here, starting with the -o root, must be a readable directory,
        // because listFiles returns null otherwise.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                convertFolder(file);
            } else {
                // The suffix check is case-sensitive, so a file named "A.XML" is skipped.
                if (!file.getName().endsWith(".xml")) {
                    logger.info("Skipping file " + file.getAbsolutePath());
                    System.out.println("Skipping file " + file.getAbsolutePath());
                    continue;
                }
                logger.info("Parsing file " + file.getAbsolutePath());
                System.out.println("Parsing file " + file.getAbsolutePath());
                String legacyAdl = FileUtils.readFileToString(file);
                String newAdl = new LegacyAdlToNewAdlConverter(legacyAdl).convert();
                // When the converter returns null, no output file is written for this input.
                if (newAdl != null) {
                    // Only the bare file name is kept, so the input's subfolder structure is not
                    // reproduced in the output.
                    FileUtils.writeStringToFile(new File(newActivitiesFolder, file.getName()), newAdl);
                }
            }
        }
    }


}
