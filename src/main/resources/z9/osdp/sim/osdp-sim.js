// Keeps the simulator page in step with /json/state and sends its forms and switches.
$(function () {
    var version;

    function yesNo(b) {
        return b ? 'yes' : 'no';
    }

    function show(s) {
        version = s.version;
        $('#connected').text(yesNo(s.connected));
        $('#secureChannel').text(yesNo(s.secureChannel));
        $('#polling').text((s.pollingActive ? 'active' : 'inactive') + ' (POLL ' + s.pollCount
            + ', ID ' + s.idRequestCount + ', CAP ' + s.capRequestCount + ')');
        $('#led').html('<span class="led led-' + s.ledColor + (s.ledBlinking ? ' blink' : '') + '"></span> ')
            .append(document.createTextNode(s.ledColor + (s.ledBlinking ? ', blinking' : ', steady')));
        $('#buzzer').text(s.buzzerOn ? 'on, tone ' + s.buzzerTone : 'off');
        $('#displayText').text(s.displayText);
        $('#outputs').text($.map(s.outputs, function (on, i) {
            return i + ': ' + (on ? 'on' : 'off');
        }).join(', ') || 'none');
        $('#eventsQueued').text(yesNo(s.eventsQueued));
        $.each(s.inputs, function (i, active) {
            $('#input' + i).prop('checked', active);
        });
        $('#tamper').val(s.tamper);
        $('#power').val(s.power);
    }

    // Long-polls: the server answers when the model moves past the version sent, or after a while.
    function poll() {
        $.ajax({ url: 'json/state', data: { version: version }, dataType: 'json', cache: false })
            .done(function (s) {
                show(s);
                poll();
            })
            .fail(function () {
                $('#connected').text('simulator not reachable');
                setTimeout(poll, 2000);
            });
    }

    function send(method, data) {
        $.post('json/' + method, data)
            .done(function () {
                $('#message').text('');
            })
            .fail(function (xhr) {
                $('#message').text(method + ': ' + (xhr.responseText || 'no answer'));
            });
    }

    $('form').submit(function () {
        send(this.id, $(this).serialize());
        return false;
    });
    $('input[type=checkbox]').change(function () {
        send('input', { index: $(this).data('index'), value: this.checked });
    });
    $('select').change(function () {
        send(this.id, { status: $(this).val() });
    });

    show(initialState);
    poll();
});
