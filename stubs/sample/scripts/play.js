// Sample script URL: getPlayUrl gets the id after ".js/" and returns the stream to play.
function getPlayUrl(id) {
    return "{{BASE}}/live/" + id + ".m3u8";
}
