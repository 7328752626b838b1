/*
 * Builds the Windows MSIX manifest XML from the manifest configuration and a list of launchers,
 * and validates it afterwards when configured to. Callers set startOnLogin and urlSchemes on an
 * instance before calling render, because renderUnvalidated reads both while assembling the
 * extension block. The main routine collects sorted resource, capability and namespace fragments
 * and builds one Application element per launcher through renderApplication. It then fills a
 * positional template and rejoins the lines with CRLF. A complete manifest supplied in the
 * configuration bypasses all of this generation.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.utils.error.UserError
import java.nio.file.Path
import javax.security.auth.x500.X500Principal

class MSIXManifestRenderer(val config: WindowsConfig.Manifests) {
    private val msixConfig = config.msix
    /**
     * When true, a startup task extension pointing at the GUI launcher is added to that launcher's
     * Application element.
     */
    var startOnLogin = false
    /**
     * Each entry is turned into XML by msixConfig.urlSchemesXML(), and only the GUI launcher
     * receives the result.
     */
    val urlSchemes: MutableList<String> = mutableListOf()

    /**
     * Launchers are ordered by executable name only. The default alias is the text after the last
     * slash of either kind, lowercased with spaces turned into hyphens, so "bin/My App.exe" gives
     * "my-app.exe".
     */
    class Launcher(val exeName: String, val gui: Boolean, val alias: String = exeName.substringAfterLast('/').substringAfterLast('\\').lowercase().replace(' ', '-')) : Comparable<Launcher> {
        override fun compareTo(other: Launcher) = exeName.compareTo(other.exeName)
    }

    /**
     * Validation applies to the final text, including a complete manifest taken from config, and
     * runs only when config.validate is set.
     */
    fun render(x500Principal: X500Principal, launchers: List<Launcher>): String {
        val result = renderUnvalidated(x500Principal, launchers)

        if (config.validate)
            result.validateMSIXManifest()

        return result
    }

    private fun renderUnvalidated(x500: X500Principal, launchers: List<Launcher>): String {
        // An empty list fails here, and the single call below throws when there are zero or
        // several GUI launchers; both checks run even when a complete manifest is configured.
        require(launchers.isNotEmpty())

        // The primary app, which must be the only GUI launcher.
        val mainLauncher = launchers.single { it.gui }

        // A configured manifest is returned as is, with no escaping, template filling or CRLF
        // conversion.
        val manifest = msixConfig.content
        if (manifest != null)
            return manifest

        val resources = msixConfig.languages.sorted().map { languageName -> """    <Resource Language="$languageName" />""" }.joinToLines().trimEnd()

        // A prefixed name keeps its prefix on the element, so "rescap:runFullTrust" gives
        // <rescap:Capability Name="runFullTrust" />. "internetClient" has no colon, so
        // substringAfter returns it whole and the element is a plain Capability.
        val capabilities = msixConfig.capabilities.sorted().map { capabilityName ->
            val capabilityClass = if (':' in capabilityName) capabilityName.substringBefore(':') + ':' else ""
            val capName = capabilityName.substringAfter(':')
            """    <${capabilityClass}Capability Name="$capName" />"""
        }.joinToLines().trimEnd()

        // Sorting by prefix keeps the xmlns attributes in a stable order whatever the map's
        // iteration order.
        val xmlnsTable = config.msix.namespaces.toSortedMap().map { (prefix, uri) ->
            "xmlns:$prefix=\"$uri\""
        }.joinToString(" ")

        // Every ignorable prefix must be declared in the namespace map, otherwise the build stops
        // with a user error.
        for (ns in config.msix.ignorableNamespaces) {
            UserError.verify(ns in config.msix.namespaces, "Namespace $ns in `app.windows.manifests.msix.ignorable-namespaces` isn't declared in the namespace map.")
        }

        // Unlike the namespace declarations, ignorable prefixes keep their configured order.
        val ignorable = config.msix.ignorableNamespaces.joinToString(" ")

        val name = msixConfig.displayName.xmlEscape()
        val desc = msixConfig.description?.xmlEscape()
        val descOptional = desc?.let { "<Description>$it</Description>" } ?: ""
        // Without a configured CPU the package is marked architecture-neutral.
        val arch = msixConfig.cpu?.getMicrosoftName() ?: "neutral"

        // Only the exact value "UTF-8" emits the element; any other value leaves uap7:Properties
        // empty.
        val codePage = if (msixConfig.codePage == "UTF-8") """<uap8:ActiveCodePage>${msixConfig.codePage}</uap8:ActiveCodePage>""" else ""

        val startupTask = if (!startOnLogin) "" else """
                <desktop:Extension Category="windows.startupTask" Executable="${mainLauncher.exeName}" EntryPoint="Windows.FullTrustApplication">
                  <desktop:StartupTask TaskId="${msixConfig.identityName}.StartupTask" Enabled="true" DisplayName="$name" />
                </desktop:Extension>
            """.trimIndent() + "\n"

        val uriHandlers = if (urlSchemes.isEmpty()) "" else
            urlSchemes.joinToString("\n", transform = msixConfig.urlSchemesXML())

        val extensions = config.msix.extensionsXML.orEmpty().trimIndent()

        // Lines that start with a tag get six extra spaces so they nest under the Extensions
        // element; other lines are left untouched.
        val allExtensions = (startupTask + uriHandlers + extensions).splitToLineSequence().map {
            if (it.trim().startsWith("<")) "      $it" else it
        }.joinToLines().trimEnd()

        // Numbering follows list position, so the first launcher gets the bare identity name as
        // its Id even when it is not the GUI one.
        var appCount = 1

        val launcherLinks = buildString {
            for (renderedLauncher in launchers) {
                val isAGUIApp = renderedLauncher.gui
                // Only the GUI launcher receives the startup task, URL scheme XML and custom
                // extensions.
                appendLine(renderApplication(
                    index = appCount++,
                    msixConfig,
                    name,
                    desc,
                    codePage,
                    renderedLauncher.exeName,
                    if (isAGUIApp) allExtensions else "",
                    isAGUIApp,
                    renderedLauncher.alias
                ))
            }
        }

        // The publisher uses the same Windows-style X.500 formatting as MSIXPackageIdentity and is
        // then XML-escaped.
        val publisher = MSIXPackageIdentity.formatX500NameForWindows(x500).xmlEscape()
        val vendorName = (msixConfig.vendor ?: "Self published").xmlEscape()

        // The %s slots are filled positionally after trimIndent, so the argument order must mirror
        // the template. The resources, applications and capabilities fragments carry their own
        // indentation, while dependencies get four spaces prepended.
        val result = """
                <?xml version="1.0" encoding="utf-8"?>
                <Package IgnorableNamespaces="%s" xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10" %s>
                  <Identity Name="%s" Version="%s" 
                            Publisher="%s" ProcessorArchitecture="%s" />
                  <Properties>
                    <DisplayName>%s</DisplayName>
                    <PublisherDisplayName>%s</PublisherDisplayName>
                    %s
                    <Logo>ConveyorMsixResources/StoreLogo.png</Logo>
                  </Properties>
                  <Resources>
                %s
                  </Resources>
                  <Applications>
                %s
                  </Applications>
                  <Capabilities>
                %s
                  </Capabilities>
                  <Dependencies>
                %s
                  </Dependencies>
                </Package>
            """.trimIndent().format(ignorable, xmlnsTable, msixConfig.identityName, msixConfig.versionQuad, publisher, arch, name, vendorName,
                descOptional, resources, launcherLinks, capabilities, msixConfig.dependencies.prependIndent("    "))

        // Splitting and rejoining gives every line break the CRLF form.
        return result.splitToLineSequence().joinToString(separator = "\r\n")
    }

    private fun renderApplication(
        index: Int,
        config: MSIXConfig,
        name: String,
        desc: String?,
        codePage: String,
        exeName: String,
        extensions: String,
        isAGUIApp: Boolean,
        alias: String
    ): String {
        // With identity name "MyApp", index 1 yields "MyApp" and index 3 yields "MyApp.App3".
        val appId = if (index > 1) {
            config.identityName + ".App$index"
        } else {
            config.identityName
        }

        // GUI applications get AppListEntry="default" and the extension block. Other launchers get
        // AppListEntry="none" and a display name suffixed with the file name, e.g. "Foo
        // (tool.exe)" for "bin/tool.exe". Both fall back to "Application" as the description.
        return if (isAGUIApp) """
                    |    <Application Id="%s" EntryPoint="Windows.FullTrustApplication" Executable="%s">
                    |      <uap:VisualElements AppListEntry="default" DisplayName="%s" Description="%s" BackgroundColor="%s" Square150x150Logo="ConveyorMsixResources/Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources/Square44x44Logo.png"/>
                    |      <uap7:Properties>%s</uap7:Properties>
                    |      <Extensions>
                    |        <uap3:Extension Category="windows.appExecutionAlias" Executable="%s" EntryPoint="Windows.FullTrustApplication">
                    |          <uap3:AppExecutionAlias><uap8:ExecutionAlias Alias="%s"/></uap3:AppExecutionAlias>
                    |        </uap3:Extension>
                    |%s
                    |      </Extensions>
                    |    </Application>            
                    """.trimMargin().format(appId, exeName, name, desc ?: "Application", config.backgroundColor, codePage, exeName, alias, extensions) else """
                    |    <Application Id="$appId" EntryPoint="Windows.FullTrustApplication" Executable="$exeName">
                    |      <uap:VisualElements AppListEntry="none" DisplayName="$name (${Path.of(exeName).fileName})" Description="${desc ?: "Application"}" BackgroundColor="${config.backgroundColor}" Square150x150Logo="ConveyorMsixResources/Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources/Square44x44Logo.png"/>
                    |      <uap7:Properties>$codePage</uap7:Properties>
                    |      <Extensions>
                    |        <uap3:Extension Category="windows.appExecutionAlias" Executable="$exeName" EntryPoint="Windows.FullTrustApplication">
                    |          <uap3:AppExecutionAlias><uap8:ExecutionAlias Alias="$alias"/></uap3:AppExecutionAlias>
                    |        </uap3:Extension>
                    |      </Extensions>
                    |    </Application>
                    """.trimMargin()
    }
}
