/*
 * Stand-in for the scan pattern that the AU server delivers (the maker's scan engine is not
 * available here). It defines only the functions the app calls and reads its answers from the
 * page it runs on. The app injects it as a javascript: URL, so it has no line comments, ends
 * every statement with a semicolon and holds no percent sign.
 */
function GetAccount() {
    var field = document.querySelector('input[name="email"]');
    if (!field || !field.form) {
        return;
    }
    field.form.addEventListener('submit', function () {
        fpsa_js.notifyLoginAccount(field.value);
    });
}

function CheckLoggedIn() {
    if (/(^|;\s*)c_user=/.test(document.cookie)) {
        fpsa_js.notifyLoggedIn();
    }
}

function fpsaLabelOf(select) {
    var label = select.id ? document.querySelector('label[for="' + select.id + '"]') : null;
    if (label) {
        return label.textContent.trim();
    }
    return select.getAttribute('title') || '';
}

function ScanPrivacy() {
    var selects = document.getElementsByTagName('select');
    var items = [];
    for (var i = 0; i < selects.length; i++) {
        var select = selects[i];
        var values = {};
        for (var j = 0; j < select.options.length; j++) {
            values[String(j)] = select.options[j].text;
        }
        items.push({
            ID: select.name,
            Risk: [0],
            Title: fpsaLabelOf(select),
            Desc: '',
            PossibleValue: values,
            Current: String(select.selectedIndex)
        });
    }
    external.notifyScanResult(JSON.stringify(items.length > 0 ? { privacy: { ID: '1', Items: items } } : {}));
}

function FixPrivacy(itemId, current) {
    var select = document.querySelector('select[name="' + itemId + '"]');
    var index = parseInt(current, 10);
    if (!select || isNaN(index) || index < 0 || index >= select.options.length) {
        external.notifyConfigResult(JSON.stringify({ result: 'failure', item: itemId }));
        return;
    }
    select.selectedIndex = index;
    external.notifyConfigResult(JSON.stringify({ result: 'success', item: itemId }));
    if (select.form) {
        select.form.submit();
    }
}
