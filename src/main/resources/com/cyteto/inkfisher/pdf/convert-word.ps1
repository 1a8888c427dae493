# Converts a document with Microsoft Word, as started by PdfConverter.word:
#   powershell -NoProfile -ExecutionPolicy Bypass -File convert-word.ps1 <input> <outDir> <format>
# Saves <outDir>/<base name>.<format>; exits non-zero on failure.
param([string]$InputFile, [string]$OutDir, [string]$Format)

# Word's WdSaveFormat values for the formats that inkfisher converts to
$formats = @{ pdf = 17; docx = 16; odt = 23; doc = 0; rtf = 6 }
if (-not $formats.ContainsKey($Format)) {
    [Console]::Error.WriteLine("Unsupported format: $Format")
    exit 2
}
$source = [IO.Path]::GetFullPath($InputFile)
$target = Join-Path ([IO.Path]::GetFullPath($OutDir)) `
    ([IO.Path]::GetFileNameWithoutExtension($source) + '.' + $Format)

$code = 0
$word = $null
try {
    $word = New-Object -ComObject Word.Application
    $word.Visible = $false
    $word.DisplayAlerts = 0
    # read-only, without conversion dialogs
    $doc = $word.Documents.Open($source, $false, $true)
    $doc.SaveAs2($target, $formats[$Format])
    $doc.Close($false)
} catch {
    [Console]::Error.WriteLine("Word conversion failed: $_")
    $code = 1
} finally {
    if ($word -ne $null) { $word.Quit() }
}
exit $code
